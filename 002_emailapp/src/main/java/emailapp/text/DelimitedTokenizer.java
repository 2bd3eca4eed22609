package emailapp.text;

// DelimitedTokenizer - tokenizes a string based on a specific delimiter
public final class DelimitedTokenizer
{
    /**
     * Splits commaString on delimiter, one token per nextToken() call; tokens may be empty.
     */
    public DelimitedTokenizer( String commaString, String delimiter )
    {
        fSourceString = commaString;
        fDelimiter = delimiter;
    }    
    public final boolean hasMore()
    {
        return fDelimiterIndex != -1;
    }
       
    // Returns next string; do not call if no tokens left
    public final String nextToken()
    {
        fDelimiterIndex = fSourceString.indexOf( fDelimiter, fReadIndex );
        // With no delimiter left, the rest is the last token and hasMore() turns false.
        if ( fDelimiterIndex == -1 )        
            return fSourceString.substring( fReadIndex );        
        String token = fSourceString.substring( fReadIndex, fDelimiterIndex );
        fReadIndex = fDelimiterIndex + fDelimiter.length();         
        return token;
    }
       
    private int     fReadIndex = 0;
    /**
     * Starts at 0, so hasMore() is true before the first call; an empty source still yields one
     * empty token.
     */
    private int     fDelimiterIndex = 0; // Index where last delimiter found
    private String  fSourceString;
    private String  fDelimiter;    
};
