/*
 * Holds the token-to-id vocabulary read from a JSON file, along with its reverse map. The maps are
 * static, so the first successful initialize loads them for every instance and later locations are
 * ignored; lookups need that load to have happened first.
 */
package com.alvitra.recasepunc;

import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

public class RecasepuncVocab {
	
	public final static int UNK_TOKEN_ID = 100;  
	
	public final static int SEP_TOKEN_ID = 102;
	
	public final static int PAD_TOKEN_ID = 0;
	
	public final static int CLS_TOKEN_ID = 101;
	
	public final static int MASK_TOKEN_ID = 103;
	
	private static Map<String, Integer > vocab; 
	
	private static Map<Integer, String > vocabReverse;
	
	private String vocabularyLocation;

	
	public RecasepuncVocab(String vocabularyLocation)
	{
		this.vocabularyLocation = vocabularyLocation; 
		
	}
	
	
	@SuppressWarnings("unchecked")
	public void initialize()
	{
		
		if(vocab == null)
		{
			try
			{
				byte[] bytes = Files.readAllBytes(new File(vocabularyLocation).toPath());
				 
				vocab = (Map<String,Integer>)HTTPUtils.getJsonSerializerForJaxrx().deserialize(Map.class, bytes);
				
				// Collectors.toMap throws if two tokens share an id, and the catch rethrows that
				// as a RuntimeException.
				vocabReverse = vocab.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));  
				
			}
			catch(Exception e) {
				throw new RuntimeException(e);
			}
			
		}
		
	}
	
	
	/**
	 * Any token absent from the vocabulary maps to UNK_TOKEN_ID, so the result is never null.
	 */
	public int getIdOrUnknown(String token)
	{
		Integer id = vocab.get(token);
		
		if(id == null)
		{
		  id = UNK_TOKEN_ID;   // Returning id of the unknown token
		}
		
		return id;
	}
	
	
	public String getToken(int id)
	{
		// Returns null for an id with no entry.
		return vocabReverse.get(id);
	}
	
	
}
