/*
 * Turns recognized words into cased, punctuated text by running the predictor over vocabulary ids
 * and applying its per-token labels. The streaming punctuate collects timed tokens across calls.
 * It flushes them in chunks of at most BATCH_SIZE once the batch is full, enough time has been
 * collected, or finish is set; the string variant punctuates a whole text at once. Both feed
 * punctuateTokens, which writes words, symbols, spaces, paragraph breaks and time bounds into a
 * PunctuatedTextBuilder. lastToken and lastPunctuationLabelIndex persist across all calls, so
 * casing and sentence closing continue from earlier output.
 */
package com.alvitra.recasepunc;

import static com.alvitra.recasepunc.RecasepuncPredictor.CASE_CAPITALIZE_INDEX;
import static com.alvitra.recasepunc.RecasepuncPredictor.CASE_LOWER_INDEX;
import static com.alvitra.recasepunc.RecasepuncPredictor.CASE_UPPER_INDEX;
import static com.alvitra.recasepunc.RecasepuncPredictor.PUNCTUATION_COMMA_INDEX;
import static com.alvitra.recasepunc.RecasepuncPredictor.PUNCTUATION_PERIOD_INDEX;
import static com.alvitra.recasepunc.RecasepuncPredictor.punctuationSymbols;
import static com.alvitra.recasepunc.RecasepuncVocab.CLS_TOKEN_ID;
import static com.alvitra.recasepunc.RecasepuncVocab.SEP_TOKEN_ID;

import com.alvitra.recasepunc.RecasepuncPredictor.PunctuationPredictions;
import com.alvitra.recasepunc.RecasepuncTokenizer.Token;
import com.alvitra.text.service.sttext.PunctuationParams;
import com.alvitra.text.service.sttext.STText;
import com.alvitra.text.service.sttext.STTextPunctuator;
import com.alvitra.text.service.sttext.STTextTimePunctuator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class RecasepuncPunctuator implements STTextPunctuator {
	
	private final RecasepuncTokenizer tokenizer;
	private PunctuationParams punctuationParams;
	private RecasepuncPredictor predictor;
	/**
	 * Null until the first word has been written; while null, the next flush is opened with a CLS
	 * token.
	 */
	private RecasepuncTokenizer.Token lastToken = null;
	/**
	 * Starts at period so that the very first word is capitalized as a sentence start.
	 */
	private int lastPunctuationLabelIndex = PUNCTUATION_PERIOD_INDEX;
	/**
	 * Words waiting across calls until a flush condition holds.
	 */
	private final List<Token> collectedTokens = new ArrayList<Token>();
	
	private final static int BATCH_SIZE = 256;


	public RecasepuncPunctuator(RecasepuncPredictor predictor, PunctuationParams punctuationParams)
	{
		this.predictor = predictor;
		this.tokenizer = new RecasepuncTokenizer( predictor.getVocabulary() );
		this.punctuationParams = punctuationParams;
	}
	
	
	@Override
	public PunctuationParams getPunctuationParams() {
		return punctuationParams;
	}

	
	@Override
	public PunctuatedText punctuate(List<STText.TranscribeExplainedWord> words, boolean finish) {

		List<Token> tokens = words.stream().map(word -> new Token(word.getWord(), tokenizer.getTokenId(word.getWord()), word.getStart(), word.getEnd()) ).collect(Collectors.toList());
		collectedTokens.addAll(tokens);
		
		// Measures the span from the first collected start to the last collected end, in seconds
		// scaled to ms; for example, start 1.2 and end 3.7 give 2500 ms, which is compared against
		// collectionTimeMs.
		Supplier<Boolean> isCollectedTimeEnough = () ->  collectedTokens.size() > 0 && ((collectedTokens.get(collectedTokens.size()-1).end - collectedTokens.get(0).start)*1000.0 >= punctuationParams.getCollectionTimeMs());  

		
		PunctuatedTextBuilder punctuatedTextBuilder = new PunctuatedTextBuilder();
		
		if( collectedTokens.size() >= BATCH_SIZE || isCollectedTimeEnough.get() || finish)
		{
			if(lastToken == null)  // Prepending transcribe with [CLS] indicates model that a new sentence started
			{
				collectedTokens.add(0, new Token (predictor.getVocabulary().getToken(CLS_TOKEN_ID), CLS_TOKEN_ID ) );  
			}
			
			// Strictly greater, so an exact BATCH_SIZE remainder waits for the time or finish
			// check below.
			// A full chunk is never the last, so it is not closed with a period.
			while( collectedTokens.size() > BATCH_SIZE)
			{
				// punctuateTokens copies the batch before using it, and removal happens only after
				// it returns, so the sublist view is never read after the list changes.
				punctuateTokens( collectedTokens.subList(0, BATCH_SIZE), punctuatedTextBuilder, false );
				
				for(int i=0; i < BATCH_SIZE; i++)
				{
					collectedTokens.remove(0);
				}
			}
			
			if( isCollectedTimeEnough.get() || finish)
			{
				punctuateTokens( collectedTokens, punctuatedTextBuilder, finish );
				// Cleared only on a time or finish flush; otherwise up to BATCH_SIZE leftover
				// tokens wait for the next call.
				collectedTokens.clear();
			}
		}
			
		// Handles a finish call that emitted nothing: if earlier output ended with no punctuation
		// or a comma (an index below period), a period closes it.
		if(punctuatedTextBuilder.getTextLength() == 0 && finish && lastToken != null && lastPunctuationLabelIndex < PUNCTUATION_PERIOD_INDEX )
		{
			punctuatedTextBuilder.appendText(".");
		}
		
		return punctuatedTextBuilder.toPunctuatedText();
	}
	

	/**
	 * One-shot variant that always starts with CLS and finishes, but it shares lastToken and the
	 * last label with the streaming calls.
	 */
	public PunctuatedText punctuate(String text)
	{
		
		List<Token> tokens = tokenizer.tokenizeToTokens(text);
		tokens.add(0, new Token (predictor.getVocabulary().getToken(CLS_TOKEN_ID), CLS_TOKEN_ID ) );
		
		PunctuatedTextBuilder punctuatedTextBuilder = new PunctuatedTextBuilder();
		
		punctuateTokens(tokens, punctuatedTextBuilder, true);
		
		return punctuatedTextBuilder.toPunctuatedText();
	}
	
	
	
	public void punctuateTokens(List<Token> tokens, PunctuatedTextBuilder punctuatedTextBuilder, boolean finish)
	{
		
		int offset = 0;
		
		while(offset < tokens.size()) {
		
			// Copies the slice so the batch does not depend on the caller's list.
			List<Token> tokensBatch = tokens.subList(offset, Math.min(offset+BATCH_SIZE, tokens.size())).stream().collect(Collectors.toList());
		
			int[] ids = tokensBatch.stream().mapToInt(token -> token.tokenId).toArray();
		
			if(ids.length > BATCH_SIZE)
			{
				ids = Arrays.copyOf(ids, BATCH_SIZE);  // Truncating to BATCH_SIZE tokens
			}
		
			// Advances by the number of ids sent, so each token is predicted exactly once.
			offset += ids.length;
				
			PunctuationPredictions prediction = predictor.predict(ids); 
			
			for(int i = 0; i < tokensBatch.size(); i++) 
			{
				Token token = tokensBatch.get(i);
				
				// Labels are read by position, so CLS and SEP still take a slot and keep the
				// indexes aligned with tokensBatch.
				int punctuationLabelIndex = (int)prediction.punctuations[i]; 
				int caseLabelIndex = (int)prediction.cases[i]; 
				
				if( token.tokenId == CLS_TOKEN_ID || token.tokenId == SEP_TOKEN_ID )  
				{
					continue;   // CLS and SEP tokens does not carry any information
				}
				
				// Labels above comma are period, question and exclamation; after one of them, a
				// lower or capitalize prediction becomes capitalize, while upper is kept.
				if( lastPunctuationLabelIndex > PUNCTUATION_COMMA_INDEX && (caseLabelIndex == CASE_LOWER_INDEX || caseLabelIndex == CASE_CAPITALIZE_INDEX) )  
				{
					caseLabelIndex = CASE_CAPITALIZE_INDEX;  // If last punctuation label was sentence end then the next word should be capitalized (period, question, exclamation)
				}
			
				String tokenString = token.token;
				
				if( caseLabelIndex == CASE_CAPITALIZE_INDEX || caseLabelIndex == CASE_UPPER_INDEX )
				{
					tokenString = STTextTimePunctuator.uppercaseWordFirstLetter(tokenString);
				}
				
				punctuatedTextBuilder.appendText(tokenString);  
				// The symbol is appended directly after the word, before any space.
				punctuatedTextBuilder.appendText(punctuationSymbols[punctuationLabelIndex]);
				
				punctuatedTextBuilder.incrementWordsCount(1);
				
				// A zero time marks an untimed token, such as those from the string variant; the
				// first timed token sets the start once, and each timed token moves the end.
				if(token.start != 0.0 && punctuatedTextBuilder.getStartMs() == 0)
				{
					punctuatedTextBuilder.setStartMs((long)(token.start*1000.0));
				}
				
				if(token.end !=0.0)
				{
					punctuatedTextBuilder.setEndMs((long)(token.end*1000.0));
				}
						
				
				// Checking that word is not in contraction or not start of contraction
				if( !tokenString.equals("'") && (i >= tokensBatch.size()-1 || !tokensBatch.get(i+1).token.equals("'")) )
				{
					punctuatedTextBuilder.appendText(" ");
				}
			
				// Adds a paragraph break when a sentence-end label follows a silence longer than
				// newLineDelayMs; for example, with 2000 ms, a previous end of 10.0 s and a start
				// of 12.5 s give a 2.5 s gap, so two newlines are added.
				if( lastToken != null && punctuationParams.getNewLineDelayMs() > 0 && (token.start  - lastToken.end) > punctuationParams.getNewLineDelayMs()/1000.0 && punctuationLabelIndex > PUNCTUATION_COMMA_INDEX )
				{
					punctuatedTextBuilder.appendText("\n\n");
				}	

				lastPunctuationLabelIndex = punctuationLabelIndex; 
				lastToken = token;
			}	
		}
		
		// Only the no-punctuation label (index 0) triggers this; a trailing comma is left as it
		// is.
		if(finish && lastPunctuationLabelIndex < PUNCTUATION_COMMA_INDEX) 
		{
			punctuatedTextBuilder.appendText( ".");  // Closing the text with a period on finish
		}
		
	}
	

	/**
	 * Reads a transcript file, punctuates it in one pass and prints the result.
	 */
	public static void main(String[] args) throws Exception
	{

		String modelPath = "/Users/devuser/projects/build/sttext/src/main/resources/recasepunc/checkpoint_traced_en_00.22.pt";
		String vocabularyPath = "/Users/devuser/projects/build/sttext/src/main/resources/recasepunc/recasepunc_vocab.json";
		
		RecasepuncPredictor predictor = new RecasepuncPredictor(modelPath, vocabularyPath);

		predictor.initialize();
		
		RecasepuncPunctuator punctuator = new RecasepuncPunctuator(predictor, PunctuationParams.DEFAULT_BERT);
	
		String text = new String( Files.readAllBytes(new File("/Users/devuser/projects/mnodes/Sysplex1/TestNode15_vosk/audiofiles/recording001.webm.transcript.txt").toPath()) );
		
		PunctuatedText punctuatedText = punctuator.punctuate(text);
		
		System.out.println( punctuatedText.getText() );
	}
	
}
