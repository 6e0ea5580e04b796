/*
 * Splits raw text into lowercase word and punctuation tokens and maps each one to a vocabulary id,
 * falling back to the unknown id for words not in the vocabulary.
 */
package com.alvitra.recasepunc;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class RecasepuncTokenizer {

	/**
	 * start and end are in seconds; zero means no timing, which the two-argument constructor sets.
	 */
	public static class Token
	{
		public String token;
		public int tokenId;
		public double start;
		public double end;
		
		public Token(String token, int tokenId)
		{
			this.token = token;
			this.tokenId = tokenId;
			this.start = 0.0; 
			this.end = 0.0; 
		}
		
		public Token(String token, int tokenId, double start, double end)
		{
			this.token = token;
			this.tokenId = tokenId;
			this.start = start; 
			this.end = end; 
		}
		
	}
	
	
	private RecasepuncVocab recasepuncVocab;
	
	
	public RecasepuncTokenizer(RecasepuncVocab recasepuncVocab)
	{
		this.recasepuncVocab = recasepuncVocab;
	}
	
	
	public List<Token> tokenizeToTokens(String text)
	{
		List<Token> tokens = new ArrayList<Token>();
		
		List<String> words = tokenizeToWords(text);
		
		words.forEach(word -> tokens.add(new Token(word, recasepuncVocab.getIdOrUnknown(word))));
		
		return tokens;
	}
	
	
	public int getTokenId(String token)
	{
		return recasepuncVocab.getIdOrUnknown(token);
	}
	
	
	public List<String> tokenizeToWords(String text)
	{
		List<String> tokens = new ArrayList<String>();
		// Delimiters are returned as tokens, and whitespace ones trim to empty and are dropped, so
		// "Don't stop." yields don, ', t, stop and a period token.
		StringTokenizer tokenizer = new StringTokenizer(text, " \t\n\r\f,.:;?![]'\"(){}<>", true);  // Delimiters including contractions characters as tokens
		
		while(tokenizer.hasMoreTokens()) 
		{
			String token = tokenizer.nextToken().toLowerCase().trim();
			
			if(token.length() > 0) 
			{
				tokens.add(token);
			}
			
		}
		
		return tokens;
		
	}
	
	
	
}
