/*
 * Part of the stand-in DSL engine (the platform's parser is not here): splits a statement into
 * words, quoted strings and the symbols ( ) , = @, and walks them. It also records the parameter
 * that was expected when the input ended, for completions.
 */
package com.alvitra.slex.lang;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.parameter.Parameter;

import java.util.ArrayList;
import java.util.List;

public class DSLTokens
{
    public record Token(String text, boolean quoted)
    {
        public boolean isWord()
        {
            return !quoted && !isSymbol();
        }

        public boolean isSymbol()
        {
            return !quoted && text.length() == 1 && "(),=@".contains(text);
        }

        public boolean is(String symbolOrKeyword)
        {
            return !quoted && text.equalsIgnoreCase(symbolOrKeyword);
        }
    }

    private final List<Token> tokens = new ArrayList<>();
    private int position;
    private Parameter pendingParameter;

    public DSLTokens(String text) throws ParsingException
    {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= text.length()) {
                        throw new ParsingException("Unterminated string starting at " + text.substring(i));
                    }
                    if (text.charAt(j) == c) {
                        if (j + 1 < text.length() && text.charAt(j + 1) == c) {
                            value.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    value.append(text.charAt(j++));
                }
                tokens.add(new Token(value.toString(), true));
                i = j + 1;
            } else if ("(),=@".indexOf(c) >= 0) {
                tokens.add(new Token(String.valueOf(c), false));
                i++;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "(),=@'\"".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(new Token(text.substring(i, j), false));
                i = j;
            }
        }
    }

    public boolean atEnd()
    {
        return position >= tokens.size();
    }

    /** The token offset places ahead, or null past the end. */
    public Token peek(int offset)
    {
        return position + offset < tokens.size() ? tokens.get(position + offset) : null;
    }

    public Token next()
    {
        return tokens.get(position++);
    }

    /** True if the keywords follow, as words or symbols, ignoring case. */
    public boolean startsWith(List<String> keywords)
    {
        for (int i = 0; i < keywords.size(); i++) {
            Token token = peek(i);
            if (token == null || !token.is(keywords.get(i))) {
                return false;
            }
        }
        return true;
    }

    public void skip(int count)
    {
        position += count;
    }

    public void expect(String symbol) throws ParsingException
    {
        if (atEnd() || !peek(0).is(symbol)) {
            throw new ParsingException("Expected '" + symbol + "'" + (atEnd() ? " at end of statement." : " before '" + peek(0).text() + "'."));
        }
        position++;
    }

    public Parameter getPendingParameter()
    {
        return pendingParameter;
    }

    public void setPendingParameter(Parameter pendingParameter)
    {
        this.pendingParameter = pendingParameter;
    }
}
