/*
 * Parses a text table of symbols into a SymbolTable of code and text entries. load reads the
 * stream line by line, skips blank and ';' comment lines, squeezes runs of tabs and spaces into
 * single spaces, splits each line with CommandTable.splitColumns and takes code and text from
 * columns set by the chosen layout. The affiliation, domain and category columns are passed to
 * their enums' fromCode methods, which match exact, case-sensitive codes and send anything else to
 * QUES. Both the reader and the source stream are closed whether parsing succeeds or throws.
 */
package com.lornevex.android.widget;

import com.lornevex.android.apps.lifering.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class SymbolTable
{
    /**
     * One parsed row; both fields are copied straight from the split columns.
     */
    public static class SymbolEntry
    {
        public String code;
        public String text;
    }

    public enum Affiliation
    {
        UNK, FRD, HST, QUES;

        /**
         * Exact match only, so "frd" becomes QUES; a null code throws NullPointerException.
         */
        public static Affiliation fromCode(String code)
        {
            if(code.equals("UNK")) return UNK;
            
            if(code.equals("FRD")) return FRD;
            
            if(code.equals("HST")) return HST;
            
            return QUES;
        }
    }
    
    public enum Domain
    {
        UNK, GRD, AIR, SEA, QUES;

        /**
         * Same exact-match rule as Affiliation.fromCode over the four domain codes.
         */
        public static Domain fromCode(String code)
        {
            if(code.equals("UNK")) return UNK;
            
            if(code.equals("GRD")) return GRD;
            
            if(code.equals("AIR")) return AIR;

            if(code.equals("SEA")) return SEA;            
            
            return QUES;
        }
    }
    
    public enum SymbolCategory
    {
        UNK, FIX, RAD, VEH, ARM, ART, INF, PRIV, COMM, MIL, QUES;

        /**
         * Same exact-match rule over the ten category codes, with QUES as the fallback.
         */
        public static SymbolCategory fromCode(String code)
        {
            if(code.equals("UNK")) return UNK;
            
            if(code.equals("FIX")) return FIX;
            
            if(code.equals("RAD")) return RAD;
            
            if(code.equals("VEH")) return VEH;
            
            if(code.equals("ARM")) return ARM;
            
            if(code.equals("ART")) return ART;
            
            if(code.equals("INF")) return INF;
            
            if(code.equals("PRIV")) return PRIV;
            
            if(code.equals("COMM")) return COMM;
            
            if(code.equals("MIL")) return MIL;

            return QUES;
        }
    }
    
    private static Hashtable<Integer, SymbolTable> symbologies = new Hashtable<Integer, SymbolTable>();
    private ArrayList<SymbolEntry> entries = null;
    
    /**
     * Uses the five-column layout and the MIL2525 ordinal as the standard.
     */
    public static SymbolTable load(InputStream source) throws IOException
    {
        return load(source, false, AppConstants.SymbologyStandard.MIL2525.ordinal());
    }
    
    public static SymbolTable load(InputStream source, boolean useMilStdColumns, int standard) throws IOException
    {
        SymbolTable result = new SymbolTable();
        
        BufferedReader r = null;
        
        try
        {
            // InputStreamReader without a charset decodes with the platform default.
            r = new BufferedReader(new InputStreamReader(source));
            
            String line = null;
            for(; (line = r.readLine()) != null;)
            {
                line = line.trim();
                
                // Trimming first means an indented ';' still marks a comment line.
                if(line.length() == 0 || line.startsWith(";")) continue;
                
                // After these two steps "A\t\tB  C" becomes "A B C", so the splitter only sees
                // single spaces.
                line = line.replaceAll("\\t+", " ");
                line = line.replaceAll(" +", " ");
                
                // A row with the wrong column count throws IllegalArgumentException, which ends
                // the whole load with no table returned.
                String[] cols = CommandTable.splitColumns(line);
                
                // The six-column layout takes code and text from columns 1 and 2 and skips column
                // 0; the five-column layout takes them from columns 0 and 1.
                if(useMilStdColumns)
                {
                    // MIL Symbol Set	Symbol	Abbreviation	Affiliation	Domain	Symbol Category
                    if(cols.length != 6)
                        throw new IllegalArgumentException("InputStream points to a file containing the wrong number of columns.");
                    
                    SymbolEntry entry = new SymbolEntry();
                    entry.code = cols[1];
                    entry.text = cols[2];
                    Affiliation.fromCode(cols[3]);
                    Domain.fromCode(cols[4]);
                    SymbolCategory.fromCode(cols[5]);
                    
                    result.getEntries().add(entry);
                }
                else
                {
                    // code	text	affiliation (FRD,HST,UNK)	domain (GRD,AIR,SEA)	category
                    if(cols.length != 5)
                        throw new IllegalArgumentException("InputStream points to a file containing the wrong number of columns.");
                    
                    SymbolEntry entry = new SymbolEntry();
                    entry.code = cols[0];
                    entry.text = cols[1];
                    Affiliation.fromCode(cols[2]);
                    Domain.fromCode(cols[3]);
                    SymbolCategory.fromCode(cols[4]);
                    
                    result.getEntries().add(entry);
                }
            }
        }
        finally
        {
            try
            {
                // Closing the BufferedReader also closes source; the inner finally still closes
                // source directly when the reader was never built or its close throws.
                if(r != null)
                    r.close();
            }
            finally
            {
                source.close();
            }
        }
        
        return result;
    }
    
    /**
     * Created on first use; the list itself is returned, and load adds entries through it.
     */
    public ArrayList<SymbolEntry> getEntries()
    {
        if(entries == null)
            entries = new ArrayList<SymbolEntry>();
        
        return entries;
    }
}
