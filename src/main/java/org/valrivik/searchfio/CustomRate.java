/*
 * Rates a search hit by how closely its names match the query names. runAsDouble gathers the
 * document's alt and translated names and rates each query name against them with calc, keeping
 * the best. It then applies a role bonus in after_filter. calc splits names on spaces into last,
 * first and middle positions, scores each with count_relevance and relevance (an edit-distance
 * percentage), and combines them with penalties. runAsDouble fills the system_names and t_names
 * fields on each call, before the helpers read them.
 */
package org.valrivik.searchfio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.elasticsearch.common.Nullable;
import org.elasticsearch.script.AbstractDoubleSearchScript;

/**
 * Native script that rates how well the names of a document ("alt_names" and
 * "translated_names") match the names passed in the "cpl_alt_names" parameter.
 * The best match is slightly raised according to the document's "role" values.
 */
public class CustomRate extends AbstractDoubleSearchScript {

    /**
     * Query names from the "cpl_alt_names" parameter; each one is rated separately and the best
     * rate is kept.
     */
    ArrayList<String> user_queries;

    /**
     * Candidate names of the current document, filled by runAsDouble and read by
     * process_system_names.
     */
    ArrayList<String> system_names;
    ArrayList<String> t_names;

    public CustomRate(@Nullable Map<String, Object> params) {
        user_queries = (ArrayList<String>)params.get("cpl_alt_names");


    }

    @Override
    public double runAsDouble() {


        try {
        // A hit whose score is below 0.9, or whose score cannot be read, rates 0 without any name
        // comparison.
        if (score()<0.9) return 0.0;
        } catch (Exception e) {
            return 0.0;
        }

        system_names = (ArrayList<String>)source().get("alt_names");
        t_names = (ArrayList<String>)source().get("translated_names");
        if (system_names == null) system_names = new ArrayList<String>();
        if (t_names == null) t_names = new ArrayList<String>();

        // Translated names are appended to the alt name list, so a single pass rates both.
        for (String str:t_names) {
            system_names.add(str);
        }

        ArrayList<Double> rates = new ArrayList<Double>();
        for (String str:user_queries) {
            rates.add(process_system_names(str));
        }
        // If after_filter throws, for example because the document has no "role" list, the
        // unadjusted maximum is returned.
        double max = Collections.max(rates);
        try {
        return after_filter(max);
        } catch (Exception e) {
            return max;
        }

    }

    /**
     * Returns the best rate of one query name over all document names; with no names,
     * Collections.max throws and the result is 0.
     */
    private double process_system_names(String cpl) {
        ArrayList<Double> system_names_rates = new ArrayList<Double>();

        try{
        for (String str: system_names) {
            system_names_rates.add(calc(str,cpl));
        }
        return Collections.max(system_names_rates);
    }
        catch (Exception e)
    {
        return 0.0;
    }

    }

    // Adds a small role-dependent bonus so that equally rated documents are ordered by role
    private double after_filter(double max) {

        ArrayList<String> role = (ArrayList)source().get("role");
        ArrayList<Double> add_rate = new ArrayList<Double>();

        // The unadjusted rate stays a candidate, so a document with no recognised role keeps max.
        add_rate.add(max);

        for (String str:role) {
            if (str.equals("sanction")) {
                add_rate.add(max+0.0009);
            }
            if (str.equals("idpl")) {
                add_rate.add(max+0.0008);
            }
            if (str.equals("ex_idpl")) {
                add_rate.add(max+0.0007);
            }
            if (str.equals("mpdl")) {
                add_rate.add(max+0.0006);
            }
            if (str.equals("ex_mpdl")) {
                add_rate.add(max+0.0005);
            }
            if (str.equals("rpdl")) {
                add_rate.add(max+0.0004);
            }
            if (str.equals("ex_rpdl")) {
                add_rate.add(max+0.0003);
            }
            if (str.equals("civil_service")) {
                add_rate.add(max+0.0002);
            }
            if (str.equals("ex_civil_service")) {
                add_rate.add(max+0.0001);
            }
            if (str.equals("closest")) {
                add_rate.add(max+0.00009);
            }
        }
        // Only the largest bonus counts: roles "sanction" and "mpdl" together give max+0.0009.
        // Results of 100 or more are capped to 99.9.
        double max2 = Collections.max(add_rate);
        if (max2 >= 100) return 99.9;
        return max2;

    }

    // Combines the last, first and middle name relevances into one rate; a weak last name match rates 0
    private double calc(String sys,String cpl) {
        double last_f=0.0, first_f=0.0, middle_f = 0.0,result=0.0,count=0.0;
        last_f = part(sys,"last",cpl);
        first_f = part(sys,"first",cpl);
        middle_f = part(sys,"middle",cpl);
        String sys_arr[] = sys.split(" ");
        String cpl_arr[] = cpl.split(" ");

        // Below 60 the result stays 0.0, so the count penalty here has no effect on the returned
        // value.
        if (last_f<60) {
            count+=35;
        } else {

            if (sys_arr.length==1&&cpl_arr.length==1) {
                result=last_f-count;
            } else if (sys_arr.length>1&&cpl_arr.length==1) {
                result=(last_f*(0.9+(first_f/1000)+(middle_f/1000)))-count-0.01;
            } else if (sys_arr.length==2&&cpl_arr.length==2) {
                if (first_f<75&&first_f>35) {
                    count+=5;
                }
                if (first_f<35) {
                    count+=15;
                }
                result=(last_f*(0.9+(first_f/1000)))-count-0.01;
            } else {
                if (first_f<=85&&first_f>=45) {
                    count+=10;
                }
                if (first_f<45&&first_f>10) {
                    count+=15;
                }
                if (first_f<=10) {
                    count+=25;
                }
                if (middle_f<=90&&middle_f>=45) {
                    count+=5;
                }
                if (middle_f<45) {
                    count+=7;
                }
                result=(last_f*(0.9+(first_f/2000)+(middle_f/2000)))-count-0.01;
            }

        }
        if (result>=100) return 99.9;
        return result;


    }

    /**
     * Part names map to word positions 0, 1 and 2; any other name gives -0.1.
     */
    private double part(String sys, String part, String cpl) {
        if (part.equals("last"))
            return count_relevance(0,sys,cpl);
        if (part.equals("first"))
            return count_relevance(1,sys,cpl);
        if (part.equals("middle"))
            return count_relevance(2,sys,cpl);

        return -0.1;
    }

    private double count_relevance(int i,String sys,String cpl) {
        double result = 0;
        // A missing word at position i, or an empty stripped name that makes relevance divide by
        // zero, rates 0.
        try {

            String arr[] = cpl.split(" ");
            String c = arr[i];

            String arr2[] = sys.split(" ");
            String s = arr2[i];
            result = relevance(s.trim(),c.trim());

        }catch (Exception e) {
            result = 0;
        }

        return result;
    }

    // Percentage of the punctuation-stripped name that matches, based on the edit distance
    private double relevance(String sys,String cpl) {
        String sys_new = sys.replaceAll("[*!@%\\^'\"\\.-]","");
        String cpl_new = cpl.replaceAll("[*!@%\\^'\"\\.-]","");
        // Integer arithmetic truncates the result: "ivanov" against "ivanof" has distance 1,
        // giving 100*5/6 = 83. The rate turns negative when the distance exceeds the stripped
        // document name's length.
        return 100*(sys_new.length()-levenshtein_distance(sys_new,cpl_new))/sys_new.length();
    }



    private int minimum(int a, int b, int c) {
        return Math.min(Math.min(a, b), c);
    }

    /**
     * Dynamic-programming edit distance: distance[i][j] is the fewest single-character inserts,
     * deletes and substitutions that turn the first i characters of str1 into the first j of str2.
     */
    public int levenshtein_distance(String str1, String str2) {
        int[][] distance = new int[str1.length() + 1][str2.length() + 1];

        for (int i = 0; i <= str1.length(); i++)
            distance[i][0] = i;
        for (int j = 1; j <= str2.length(); j++)
            distance[0][j] = j;

        for (int i = 1; i <= str1.length(); i++)
            for (int j = 1; j <= str2.length(); j++)
                distance[i][j] = minimum(
                        distance[i - 1][j] + 1,
                        distance[i][j - 1] + 1,
                        distance[i - 1][j - 1]
                                + ((str1.charAt(i - 1) == str2.charAt(j - 1)) ? 0 : 1));

        return distance[str1.length()][str2.length()];
    }


}
