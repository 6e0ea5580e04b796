/*
 * Loads a PyTorch punctuation and casing model through DJL and runs it on arrays of vocabulary
 * ids. initialize must run first: it registers the engine, loads the shared vocabulary and the
 * model, and builds a predictor. The predictor's translator turns the ids into one tensor and
 * reduces the two output tensors to per-token label indexes, which predict returns; close releases
 * the predictor and the model.
 */
package com.alvitra.recasepunc;

import ai.djl.Model;
import ai.djl.engine.Engine;
import ai.djl.inference.Predictor;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.pytorch.engine.PtEngineProvider;
import ai.djl.translate.TranslateException;
import ai.djl.translate.Translator;
import ai.djl.translate.TranslatorContext;

import com.alvitra.Trace;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class RecasepuncPredictor {

	/**
	 * Holds the per-token label indexes from one prediction; position i in each array belongs to
	 * the i-th input id.
	 */
	public static class PunctuationPredictions {
		public long[] punctuations;
		public long[] cases;
		
		public PunctuationPredictions(long[] punctuations, long[] cases)
		{
			this.punctuations = punctuations; 
			this.cases = cases;
		}
		
	}
	
	// ,.?! 
	public final static String[] punctuationSymbols = new String[] { "", ",", ".", "?", "!" };   
	
	/**
	 * Punctuation label indexes are positions in punctuationSymbols, so index 0 appends nothing
	 * and index 2 appends a period.
	 */
	public final static int PUNCTUATION_NO_INDEX = 0;
	public final static int PUNCTUATION_COMMA_INDEX = 1;
	public final static int PUNCTUATION_PERIOD_INDEX = 2;
	public final static int PUNCTUATION_QUESTION_INDEX = 3;       
	public final static int PUNCTUATION_EXCLAMATION_INDEX = 4;         
	public final static int CASE_LOWER_INDEX = 0;
	public final static int CASE_UPPER_INDEX = 1;   
	public final static int CASE_CAPITALIZE_INDEX = 2;      
	public final static int CASE_OTHER_INDEX = 2; 
	
	private String modelLocation; 
	private String vocabLocation;
	private Model model;
	private Predictor<int[], PunctuationPredictions> predictor;
	private RecasepuncVocab vocabulary;
	
	
	
	public RecasepuncPredictor(String modelLocation, String vocabLocation)
	{
		this.modelLocation = modelLocation;
		this.vocabLocation = vocabLocation;
	}
	
	
	
	@SuppressWarnings("deprecation")
	public void initialize()
	{
		
		// Set before the engine is registered and initialized, so DJL can read it when it picks
		// its native library.
		System.setProperty("PYTORCH_VERSION", "1.13.1");
		
		Engine.registerEngine( new PtEngineProvider() );
		
		try
		{
			// Loading native DJL library
			Method initEngineMethod = Engine.class.getDeclaredMethod("initEngine");
	        initEngineMethod.setAccessible(true);
	        // Invokes the engine's private static initializer by reflection and keeps the engine
	        // name it returns.
	        String defaultEngineName = (String)initEngineMethod.invoke(null);
	        Field defaultEngineField = Engine.class.getDeclaredField("DEFAULT_ENGINE");
	        
	        // Overriding static final field DEFAULT_ENGINE
	        Field modifiersField = Field.class.getDeclaredField("modifiers");
	        modifiersField.setAccessible(true);
	        // Clears the FINAL bit in the Field's own modifiers so the following set can replace
	        // the static DEFAULT_ENGINE value.
	        modifiersField.setInt(defaultEngineField, defaultEngineField.getModifiers() & ~Modifier.FINAL);
	        defaultEngineField.setAccessible(true);
	        defaultEngineField.set(null, defaultEngineName);
		}
		catch(Exception e)
		{
			// Engine setup failures are only logged, and initialization continues to the model
			// load below.
			Trace.logException(this, e, true);
		}
		
		
		
		Path modelPath = Paths.get(modelLocation);
		
		try
		{
			vocabulary = new RecasepuncVocab(this.vocabLocation);
			vocabulary.initialize();
			
			model = Model.newInstance(modelLocation);
			model.load(modelPath);
			
			predictor = model.newPredictor(new Translator<int[], PunctuationPredictions>() {

		       @Override
		       public NDList processInput(TranslatorContext ctx, int[] input) throws Exception {
		        	
		        // The whole id array becomes one tensor; no padding or attention mask is added.
		        return new NDList(ctx.getNDManager().create(input));
		       }
		       
		       @Override
		       public PunctuationPredictions processOutput(TranslatorContext ctx, NDList list) throws Exception {
		    	  
		         
		    	   // argMax over axis 1 picks, for each token row, the label with the highest
		    	   // score.
		    	   List<NDArray> maxIndexes  = list.stream().map(ndArray -> ndArray.argMax(1)).collect(Collectors.toList()); 
		    	   List<long[]> labelArrays = maxIndexes.stream().map(ndArray -> ndArray.toLongArray()).collect(Collectors.toList());
		           // The first output is read as punctuation and the second as case, so the model
		           // must return them in that order.
		           return new PunctuationPredictions( labelArrays.get(0), labelArrays.get(1) );
		           
		       }
		       
		    });  
			
		}
		catch(Exception e) {
			// Releases whatever was created before the failure.
			close(); 
			throw new RecasepuncException(e);
		}
		
	}
	
	
	
	public RecasepuncVocab getVocabulary()
	{
		return vocabulary;
	}
	
	
	
	/**
	 * Closes the predictor before the model it came from; both fields are nulled, so repeated
	 * calls do nothing and predict fails afterwards.
	 */
	public void close()
	{
		
		if(predictor != null) {
			predictor.close(); 
			predictor = null;
		}
		
		if(model != null) {
			model.close();
			model = null;
		}
		
	}
	
	
	/**
	 * Requires a successful initialize; returns one punctuation label and one case label per id
	 * and wraps translation errors in RecasepuncException.
	 */
	public PunctuationPredictions predict(int[] ids)
	{
	
		try {
		
			return predictor.predict( ids );
		}
		catch(TranslateException e) {
			throw new RecasepuncException(e);
		}
	}

	
}
