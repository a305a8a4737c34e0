package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Tools implements  DialogInterface.OnDismissListener

{

    public static StringBuilder replaceAll(StringBuilder text, String begTag, String endTag, String replaceWith)
    {

        // not used further, but fails early on a null end tag
        int endTagLen = endTag.length();
        int pos = 0;
        while(pos >= 0)
        {
            // find the next beg tag
            pos= text.indexOf(begTag, pos);
            // stop when the tag is not found or found at the very start
            if(pos <= 0) return text;
            int pos_beg = pos;
            int pos_end = text.indexOf(endTag, pos_beg);
            if(pos_end > 0)
            {

                // The replaced range runs from the start of begTag through the first character of
                // the matching endTag, since the end index is exclusive.
                text.replace(pos_beg, pos_end + 1, replaceWith);
            }
            // Without this step, a begin tag with no end tag after it would be found again at the
            // same spot forever. The search resumes one position past the last match.
            pos++; // must increment pos
        }
        return text;
    }


    public static String boolean2DToString(boolean[][] bool2D)
    {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i< bool2D.length; i++)
        {
            if(i>0) sb.append(",");
            for(int j=0; j< bool2D[i].length; j++) sb.append(bool2D[i][j] ? "1" : "0");
        }
        return sb.toString();
    }

    public static boolean[][] stringToBoolean2D(String strBool)
    {
        // The limit -1 keeps empty rows, including trailing ones, so rows of length zero survive.
        // An empty string gives one empty row, so zero rows written by boolean2DToString come back
        // as one row.
        String[] arrStrBool = strBool.split(",", -1);
        boolean[][] bool = new boolean[arrStrBool.length][];
        for(int i=0; i< arrStrBool.length; i++)
        {
            bool[i] = new boolean[arrStrBool[i].length()];
            for(int j=0; j< arrStrBool[i].length(); j++) bool[i][j] = arrStrBool[i].charAt(j)=='1';
        }
        return bool;
    }

    public static boolean contains(int[] ints, int toFind)
    {
        return (findInInts(ints, toFind)>=0);
    }

    public static boolean contains(String[] strings, String toFind)
    {
        return (findInStrings(strings, toFind) >= 0);
    }

    public static int findInStrings(String[] strings, String toFind)
    {
        return findInStrings(strings, toFind, strings.length);
    }

    // search up to len
    public static int findInStrings(String[] strings, String toFind, int len)
    {
        // if any is null then return -1 as not found
        if(toFind==null || strings==null) return -1; // -1 as not found
        for(int i=0;i< len;i++) if(strings[i]!=null) if(strings[i].equals(toFind)) return i;
        return -1; // -1 means not found
    }

    /**
     * Every prefix must be non-null.
     */
    public static boolean startsWithAny(String searchIn, String[] prefixes)
    {
        if(searchIn == null || prefixes==null) return false;
        for(String prefix:prefixes)
        {
            if(searchIn.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean haveSameElements(String[] arr1, String[] arr2)
    {
        final int len = arr1.length;
        if(len!=arr2.length)
        {
            return false;
        }
        for(int i=0;i< len;i++)
        {
            if(!arr1[i].equals(arr2[i])) return false;
        }
        return true;
    }

    public static boolean haveSameElements(int[] arr1, int[] arr2)
    {
        final int len = arr1.length;
        if(len!=arr2.length)
        {
            return false;
        }
        for(int i=0;i< len;i++)
        {
            if(arr1[i]!=arr2[i]) return false;
        }
        return true;
    }

    /**
     * Only checks that each element of the first list occurs somewhere in the second. Counts and
     * the reverse direction are not checked, so "a;a" against "a;b" gives true.
     */
    public static boolean haveSameElements(String arr1, String arr2, String delimiter)
    {
        // splitting both strings by the delimiter, then looking up
        // each element of the first on the list of the second
        // will provide for finding of elements even if they are not ordered same way
        String[]f = arr1.split(delimiter, -1);
        String[]pf = arr2.split(delimiter, -1);
        for(String s : f)
        {
            // if we can find that the element is in array
            // then follow with next element, otherwise return false as the 2 arrays are too different
            if(findInStrings(pf, s)<0) return false;
        }
        return true;
    }

    public static boolean findAnyStringInSet(String[] list, HashSet<String> set)
    {
        for(String s : list)
        {
            if(set.contains(s))
            {
                return true;
            }
        }
        return false;
    }

    // first element is the highest one, last element is the lowest one
    // each element in array will represent consecutive number
    // bounds of each number are the middle numbers between it and its neighbours
    public static int findClosestIdx(String[] elems, float val)
    {
        final int len = elems.length;
        float[] floatElems = new float[len];
        // first we convert the elements of string array to float array
        for(int i=0;i< len;i++)
        {
            floatElems[i] = Float.parseFloat(elems[i]);
        }
        // then we call findClosestIdx() on the float array
        return findClosestIdx(floatElems, val);
    }

    // first element is the highest one, last element is the lowest one
    // each element in array will represent consecutive number
    // bounds of each number are the middle numbers between it and its neighbours
    public static int findClosestIdx(float[] floatElems, float val)
    {
        // Elements must run from highest to lowest and there must be at least two, since index 1
        // is read. Each slot spans the midpoints to its neighbours. For {10, 5, 0}, the value 8
        // gives 0, 7 gives 1, 2 gives 2, and 10.5 gives -1 because it lies 0.01 or more above the
        // first element.
        final int len = floatElems.length;
        final int lastLenIdx=len-1;
        // the value must not be above the first element by 0.01 or more
        if (val < floatElems[0] + 0.01f)
        {
            // if the value is not less than average of first and second elements, then first element is most apropriate
            if (val >= (floatElems[0] + floatElems[1]) / 2.0f)
            {
                return 0;
            }
        }
        // the value must not be below the last element by 0.01 or more
        if (val > floatElems[lastLenIdx] - 0.01f)
        {
            // if the value is less than average of last and last -1 elements, than last is most apropriate
            if (val < (floatElems[lastLenIdx] + floatElems[lastLenIdx-1]) / 2.0f)
            {
                return lastLenIdx;
            }
        }
        // anywhere else between items find aprox indx
        for (int i = 1; i < lastLenIdx; i++)
        {
            // The value belongs to slot i when it lies below the midpoint with the previous
            // element and at or above the midpoint with the next. For {10, 5, 0} and i=1, that is
            // 2.5 <= val < 7.5.
            if (val < (floatElems[i - 1] + floatElems[i]) / 2.0f)
            {
                // if the value is not smaller than average of current and next elements, than slot moust be current
                if (val >= (floatElems[i] + floatElems[i + 1]) / 2.0f)
                {
                    return i;
                }
            }
        }
        // this should only be returned when it doens't fit anywhere
        return -1;
    }

    public static String concatStringsRemoveNulls(String[] strings, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int strI=0;strI< strings.length; strI++)
        {
            if(strings[strI]!=null)
            {
                sb.append(separator);
                sb.append(strings[strI]);
            }
        }
        if(sb.length()>0)
        {
            // Each kept element was preceded by the separator, so cutting its length removes only
            // the first one.
            return sb.toString().substring(separator.length());
        }
        return "";
    }

    // avoid outputing empty ones as well - support NULL elements in array
    public static String concatStringsRemoveNullsAndEmpties(String[] strings, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int strI=0;strI< strings.length; strI++)
        {
            if(strings[strI] != null && !strings[strI].isEmpty())
            {
                sb.append(separator);
                sb.append(strings[strI]);
            }
        }
        if(sb.length()>0)
        {
            return sb.toString().substring(separator.length());
        }
        return "";
    }

    // support NULL elements in array
    public static String concatStringsCheckNulls(String[] strings, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int strI=0;strI< strings.length; strI++)
        {
            if(strings[strI] != null)
            {
                sb.append(separator);
                sb.append(strings[strI]);
            } else
                // if the element is NULL - just append separator for uniformity (as well as preserving numerosity)
            {
                sb.append(separator);
            }
        }
        if(sb.length()>0)
        {
            return sb.toString().substring(separator.length());
        }
        return "";
    }

    public static String[][] splitStrings2D(String toSplit, String separator, String separator2)
    {
        String[] parsedHist = toSplit.split(separator, -1);
        // create 2D array
        String[][] arrHist = new String[parsedHist.length][];
        for(int i=0; i< parsedHist.length; i++)
        {
            arrHist[i] = parsedHist[i].split(separator2, -1);
        }
        return arrHist;
    }

    public static String concatStrings(String[][]arrStrings, String separator1, String separator2)
    {
        // Needs at least one row, since row 0 starts the buffer.
        StringBuilder sb = new StringBuilder(concatStrings(arrStrings[0], separator2)); // cause a few strings are involved we can use a buffer
        for(int i = 1; i< arrStrings.length; i++)
        {
            sb.append(separator1);
            sb.append(concatStrings(arrStrings[i], separator2));
        }
        return sb.toString();
    }

    public static String concatStringsChecksNull(String[][]arrStrings, String separator1, String separator2)
    {
        // A null row becomes an empty field between the row separators, and null elements inside a
        // row become empty fields too.
        StringBuilder sb = new StringBuilder(arrStrings[0] != null ? concatStringsCheckNulls(arrStrings[0], separator2) : ""); // cause a few strings are involved we can use a buffer
        for(int i = 1; i< arrStrings.length; i++)
        {
            sb.append(separator1);
            sb.append(arrStrings[i] != null ? concatStringsCheckNulls(arrStrings[i], separator2) : "");
        }
        return sb.toString();
    }

    public static String concatIntsToString(int[] array, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int iInt=0;iInt< array.length; iInt++)
        {
            sb.append(separator);
            sb.append(array[iInt]);
        }
        if(sb.length()>0)
        {
            return sb.substring(separator.length());
        }
        return "";
    }

    public static int[] splitStringIntoInts(String str, String delimiter)
    {
        // Without a limit, trailing empty parts are dropped. An empty string still splits into one
        // empty part, which makes parseInt throw. This means the "" that concatIntsToString gives
        // for an empty array cannot be read back.
        String[] strArr = str.split(delimiter);
        int[] ints = new int[strArr.length];
        for(int i=0; i< strArr.length; i++)
        {
            ints[i] = Integer.parseInt(strArr[i]);
        }
        return ints;
    }

    public static boolean[] extractBooleansFromString(String strAllVals, String delimiter)
    {
        String[] strBools = strAllVals.split(delimiter, -1);
        boolean[] bools = new boolean[strBools.length];
        for (int valI = 0; valI < strBools.length; valI++)
        {
            // Only the exact text "true" counts as true. This matches what concatBooleansToString
            // writes.
            bools[valI] = strBools[valI].equals("true");
        }
        return bools;
    }

    public static String concatBooleansToString(boolean[] array, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int i=0;i< array.length; i++)
        {
            sb.append(separator);
            sb.append(array[i]);
        }
        if(sb.length()>0)
        {
            return sb.substring(separator.length());
        }
        return "";
    }

    static public String concatStringsCheckNull(ArrayList<CharSequence> strings, String separator)
    {
        if(strings.size()>0)
        {
            // Null entries become empty fields, so the number of separators always equals size
            // minus one.
            StringBuilder sb = new StringBuilder(strings.get(0) != null ? strings.get(0) : ""); // cause a few strings are involved we can use a buffer
            for(int i=1;i<strings.size();i++)
            {
                sb.append(separator);
                if(strings.get(i) != null) sb.append(strings.get(i));
            }
            return sb.toString();
        }
        return "";
    }

    public static String concat(ArrayList<String> strings, String separator)
    {
        if(strings.size()>0)
        {
            StringBuilder sb = new StringBuilder(strings.get(0)); // cause a few strings are involved we can use a buffer
            for(int i=1;i<strings.size();i++)
            {
                sb.append(separator);
                sb.append(strings.get(i));
            }
            return sb.toString();
        }
        return "";
    }

    public static String concatStrings(String[] strings, String separator)
    {
        if(strings.length>0)
        {
            StringBuilder sb = new StringBuilder(strings[0]); // cause a few strings are involved we can use a buffer
            for(int i=1;i<strings.length;i++)
            {
                sb.append(separator);
                sb.append(strings[i]);
            }
            return sb.toString();
        }
        return "";
    }

    public static String concatCharSeqAsStrings(CharSequence[] strings, String separator)
    {
        if(strings.length>0)
        {
            StringBuilder sb = new StringBuilder(strings[0]); // cause a few strings are involved we can use a buffer
            for(int i=1;i<strings.length;i++)
            {
                sb.append(separator);
                sb.append(strings[i]);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * The order follows the set's iterator.
     */
    public static String concatIntSet(Set<Integer> integers, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(Integer iEl : integers)
        {
            if(sb.length()>0) sb.append(separator);
            sb.append(iEl);
        }
        return sb.toString();
    }

    public static String concatStringSet(Set<String> strings, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        // The iteration order of the set decides the output order. A separator is added only once
        // the buffer is non-empty, so empty strings seen before the first non-empty one leave no
        // trace.
        for(String strEl : strings)
        {
            if(sb.length()>0) sb.append(separator);
            sb.append(strEl);
        }
        return sb.toString();
    }

    public static String concatStrings(String[] strings, int len, int omitting, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int i=0;i<len;i++)
        {
            if(i != omitting)
            {
                sb.append(separator);
                sb.append(strings[i]);
            }
        }
        // One empty element gives a buffer holding only the separator. That case, like no elements
        // at all, returns "".
        if(sb.length()>separator.length())
        {
            return sb.substring(separator.length());
        }
        return "";
    }

    /**
     * Returns a new array with item placed in front of the existing elements.
     */
    public static SpannableStringBuilder[] concatSpannableStringBuilder(SpannableStringBuilder item, SpannableStringBuilder[] arr)
    {
        SpannableStringBuilder[] res = new SpannableStringBuilder[arr.length+1];
        for(int i=0; i< arr.length; i++)
        {
            res[i+1] = arr[i];
        }
        res[0] = item;
        return res;
    }

    // returns sub array on specified indeces, inclusive left side, exclusive right side: [from, to)
    public static String[] subArray(String[] arr, int from, int to)
    {
        final int len = arr.length;
        final int sublen = to - from;
        // Returns an empty array unless 0 <= from <= to < arr.length. So `to` has to point at an
        // existing index, even though it is exclusive.
        if(sublen<0 || from<0 || to>=len)
        {
            return new String[0];
        }
        String[] res = new String[sublen];
        for(int i=0;i< sublen;i++)
        {
            res[i] = arr[from + i];
        }
        return res;
    }

    // this function is good for merging tags, names of people, or any other combined strings as long as there is unique separator for such strings that never is part of the string
    static String mergeStrings(String sCurrentTags, String sSearchInTags, String separator)
    {
        // only if the string are not NULL
        if (sCurrentTags != null && sSearchInTags != null)
        {
            HashSet<String> hsTags = new HashSet<>();
            // just combile all existing and new tags into same string again
            String[] allTags = (sCurrentTags + separator + sSearchInTags).split(separator);
            // buffer to hold new tags one by one
            StringBuilder sbTags= new StringBuilder();

            // go from the old to the new string tags, adding all tags, one by one, without doubling any
            for(String tag : allTags)
            {
                // if it's emptu - don't make it count, it's just separator in the begining or the end of separators
                if(!tag.isEmpty() && !hsTags.contains(tag))
                {
                    hsTags.add(tag);

                    sbTags.append(separator);
                    sbTags.append(tag);
                }
            }
            // return the merged tags without the leading separator
            if(sbTags.length()>0)
            {
                return sbTags.substring(separator.length());
            }
            return "";
        } else
        {
            // When only one input is non-null, it is returned as given, without removing
            // duplicates.
            if(sCurrentTags != null) return sCurrentTags;   // the one that is not NULL
            if(sSearchInTags != null) return sSearchInTags; // the one that is not NULL
            return "";                                      // both are NULL
        }
    }

    /**
     * Swaps in place and returns the same array.
     */
    public static String[] swapStrings(String[] arr, int pos1, int pos2)
    {
        String tmp = arr[pos1];
        arr[pos1] = arr[pos2];
        arr[pos2] = tmp;
        return arr;
    }

    // moves arr[posFrom] to arr[posTo] effectively moving forward all other elements in between
    public static String[] moveForwardTo(String[] arr, int posFrom, int posTo)
    {
        String val = arr[posFrom];
        for(int i=posFrom-1;i>=posTo;i--)
        {
            arr[i+1] = arr[i];
        }
        arr[posTo] = val;
        return arr;
    }

    /**
     * Always returns a new array, even when one side is empty. The copy is shallow.
     */
    public static String[] appendStrings(String[] strings1, String[] strings2)
    {
        int len1 = strings1.length;
        int len2 = strings2.length;
        // if neither is empty
        if(len1>0 && len2>0)
        {
            String[] both = new String[len1+len2];
            for(int i=0;i<len1;i++)
            {
                both[i] = strings1[i];
            }
            for(int i=0;i<len2;i++)
            {
                both[len1+i] = strings2[i];
            }
            return both;
        } else
        if(len1==0)
        {
            return strings2.clone();
        } else
        {
            return strings1.clone();
        }
    }

    public static CharSequence[] stringsToSeqs(String[] strings)
    {
        int len = strings.length;
        CharSequence[] sequnces = new CharSequence[len];
        for(int i=0;i<len;i++)
        {
            sequnces[i] = strings[i];
        }
        return sequnces;
    }

    public static String[] replaceNewLines(String[] strings)
    {
        int len = strings.length;
        String[] sequnces = new String[len];
        for(int i=0;i<len;i++)
        {
            sequnces[i] = strings[i].replace('\n',' ');
        }
        return sequnces;
    }

    public static String[] replaceMultipleSpaces(String[] strings)
    {
        int len = strings.length;
        String[] sequnces = new String[len];
        for(int i=0;i<len;i++)
        {
            // Runs of 2 to 5 spaces become one space in a single pass, so longer runs are not
            // fully collapsed. Seven spaces become two: five become one, and the remaining two
            // become one.
            sequnces[i] = strings[i].replaceAll(" {2,5}", " ");
        }
        return sequnces;
    }

    public static CharSequence[] appendCharSequences(CharSequence arr, CharSequence[] seqs)
    {
        int len = seqs.length;
        CharSequence[] sr = new CharSequence[len+1];
        sr[0] = arr;
        for(int i=0;i<len;i++)
        {
            sr[i+1] = seqs[i];
        }
        return sr;
    }

    public static CharSequence[] appendCharSequences(CharSequence[] seqs, CharSequence arr)
    {
        int len = seqs.length;
        CharSequence[] sr = new CharSequence[len+1];
        for(int i=0;i<len;i++)
        {
            sr[i] = seqs[i];
        }
        sr[len] = arr;
        return sr;
    }

    public static CharSequence[] appendCharSequences(CharSequence[] seqs, CharSequence[] arr)
    {
        int len = seqs.length;
        int len2 = arr.length;
        CharSequence[] sr = new CharSequence[len+len2];
        for(int i=0;i<len;i++)
        {
            sr[i] = seqs[i];
        }
        for(int i=0;i<len2;i++)
        {
            sr[i+len] = arr[i];
        }
        return sr;
    }

    public static String[] appendStrings(String[] strings, String str)
    {
        int len = strings.length;
        String[] sr = new String[len+1];
        for(int i=0;i<len;i++)
        {
            sr[i] = strings[i];
        }
        sr[len] = str;
        return sr;
    }

    public static String[] appendStrings(String str, String[] strings)
    {
        int strL = strings.length;
        String[] arrNew = new String[strL +1];
        for (int i = 0; i < strL; i++)
        {
            arrNew[i+1] = strings[i];
        }
        arrNew[0] = str;
        return arrNew;
    }

    /**
     * len must not exceed the array length, or the array size turns negative.
     */
    public static String[] removeLastNStrings(String[] strings, int len)
    {
        int destL = strings.length - len;
        String[] sr = new String[destL];
        for(int i=0;i<destL;i++)
        {
            sr[i] = strings[i];
        }
        return sr;
    }

    /**
     * The array must not be empty, or the array size turns negative.
     */
    public static String[] removeLastString(String[] strings)
    {
        int len = strings.length-1;
        String[] sr = new String[len];
        for(int i=0;i<len;i++)
        {
            sr[i] = strings[i];
        }
        return sr;
    }

    // this will remove the last element from array
    public static CharSequence[] removeLastCharSequence(CharSequence[] strings)
    {
        int len = strings.length-1;
        CharSequence[] sr = new CharSequence[len];
        for(int i=0;i<len;i++)
        {
            sr[i] = strings[i];
        }
        return sr;
    }

    public static String[] removeFirstString(String[] strings)
    {
        int len = strings.length-1;
        String[] sr = new String[len];
        for(int i=0;i<len;i++)
        {
            sr[i] = strings[i+1];
        }
        return sr;
    }

    public static String[] removeFirstNStrings(String[] strings, int len)
    {
        int destL = strings.length - len;
        String[] sr = new String[destL];
        for(int i=0;i<destL;i++)
        {
            sr[i] = strings[i+len];
        }
        return sr;
    }

    public static CharSequence[] removeFirstCharSequence(CharSequence[] strings)
    {
        int len = strings.length-1;
        CharSequence[] sr = new CharSequence[len];
        for(int i=0;i<len;i++)
        {
            sr[i] = strings[i+1];
        }
        return sr;
    }

    public static String[][] remove(String[][] arr, int remI)
    {
        int len = arr.length;
        // remI must be a valid index. Otherwise the loop tries to keep every row in an array one
        // shorter.
        String[][] arrNew = new String[len-1][0];
        int arrNewI=0;
        for(int i=0;i<len;i++)
        {
            if(i!=remI){arrNew[arrNewI++] = arr[i];}
        }
        return arrNew;
    }

    public static String[] remove(String[] arr, int remI)
    {
        int len = arr.length;
        String[] arrNew = new String[len-1];
        for(int i=0;i<remI;i++)
        {
            arrNew[i] = arr[i];
        }
        for(int i=remI+1;i<len;i++)
        {
            arrNew[i-1] = arr[i];
        }
        return arrNew;
    }

    public static String[] insert(String[] arr, String str, int insI)
    {
        int len = arr.length;
        String[] arrNew = new String[len+1];
        for(int i=0;i<insI;i++)
        {
            arrNew[i] = arr[i];
        }
        arrNew[insI] = str;
        for(int i=insI;i<len;i++)
        {
            arrNew[i+1] = arr[i];
        }
        return arrNew;
    }

    /**
     * Expects arr already sorted by String.compareTo. The new string goes before the first element
     * that is not less than it, so it lands ahead of an equal element. For {"a","c"} plus "b", the
     * result is {"a","b","c"}.
     */
    public static String[] insertAlphabetic(String[] arr, String str)
    {
        int len = arr.length;
        String[] arrNew = new String[len+1];
        boolean done = false;
        for(int i=0;i<len+1;i++)
        {
            if(i<len)
            {
                if(done)
                {
                    // After the insertion point every remaining element shifts one slot to the
                    // right.
                    arrNew[i+1] = arr[i];
                } else
                {
                    int res = arr[i].compareTo(str);
                    if(res < 0)
                    {
                        arrNew[i] = arr[i];
                    } else
                    {
                        arrNew[i] = str;
                        arrNew[i + 1] = arr[i];
                        done = true;
                    }
                }
            } else
            {
                // Reached only at the extra last slot. If nothing compared greater or equal, the
                // string goes at the end.
                if(!done)
                {
                    arrNew[i] = str;
                }
            }
        }
        return arrNew;
    }

    public static String[] insertAlphabetic(String[] arr, String[] str)
    {
        for (String s : str)
        {
            arr = insertAlphabetic(arr, s);
        }
        return arr;
    }

    // remove common articles of the card's languages from the words
    public static String removeArticles(String sOfWords, CardNode cn)
    {
        StringBuilder sb = new StringBuilder();
        // All three languages must be non-null, because their length is read. Only those with an
        // entry in _ItemListPage.sLanguageArticles add to the pattern.
        String[]langs = new String[] { cn.getLanguage1(), cn.getLanguage2(), cn.getLanguage3() };
        for(int i=0;i<3;i++)
        {
            String sw = langs[i];

            if(sw.length()>0)
            {
                String w = _ItemListPage.sLanguageArticles.get(sw);
                if (w != null)
                {
                    sb.append(";");
                    sb.append(w);
                }
            }
        }
        if(sb.length()>0)
        {
            sb.append(";.l',.les ,.the ,.a ");
            String articles=sb.substring(1);
            // in case there are commas twice acidental at the boundary - make them single commas
            articles=articles.replace(";;", ";eqewqeqew;");
            // Runs of commas are collapsed so the alternation built below has no empty
            // alternative, which would match at every position.
            articles=articles.replace(",,,", ",");
            articles=articles.replace(",,", ",");
            // ";" and "," both turn into regex alternatives. A leading "." anchors an article to
            // the start of the text, and "{" may be preceded by one optional space. This pass
            // deletes the matches.
            sOfWords=sOfWords.replaceAll("("+articles.replace(';','|').replace(',','|').replace(".","^").replace("{"," ?\\{").replace("}","\\}")+")","");
            // The second pass repeats the patterns with "." standing for a newline, and puts the
            // newline back, so articles at the start of later lines go too.
            sOfWords=sOfWords.replaceAll("("+articles.replace(';','|').replace(',','|').replace(".","\\n").replace("{"," ?\\{").replace("}","\\}")+")","\n");
        }
        return sOfWords;
    }

    /**
     * addHere must lie between 0 and arrArr.length. Inserting {x} at 1 into {A, B} gives {A, {x},
     * B}.
     */
    public static String[][] add(String[][] arrArr, String[] arr, int addHere)
    {
        String[][] arrNewArr = new String[arrArr.length+1][];
        int fromOldI=0;
        for(int ai=0;ai<arrNewArr.length;ai++)
        {
            boolean add = ai!=addHere;
            arrNewArr[ai] = add ? arrArr[fromOldI++] : arr;
        }
        return arrNewArr;
    }


    public static SpannableStringBuilder[] removeFirstSpannableStringBuilder(SpannableStringBuilder[] arr)
    {
        int len = arr.length-1;
        SpannableStringBuilder[] sr = new SpannableStringBuilder[len];
        for(int i=0;i<len;i++)
        {
            sr[i] = arr[i+1];
        }
        return sr;
    }

    /**
     * Removes only the first equal element. When nothing matches, the given array itself is
     * returned.
     */
    public static String[] removeFromStrings(String[] strings, String str)
    {
        int ind = findInStrings(strings, str);
        if(ind>=0)
        {
            String[] sr = new String[strings.length-1];
            int sri=0;
            for(int i=0;i<strings.length;i++)
            {
                if(i!=ind) sr[sri++] = strings[i];
            }
            return sr;
        }
        return strings;
    }

    /**
     * An out-of-range index returns the given array itself rather than a copy.
     */
    public static String[] removeFromStrings(String[] strings, int ind)
    {
        if(ind>=0 && ind<strings.length)
        {
            String[] sr = new String[strings.length-1];
            int sri=0;
            for(int i=0;i<strings.length;i++)
            {
                if(i!=ind) sr[sri++] = strings[i];
            }
            return sr;
        }
        return strings;
    }

    public static CharSequence[] removeFromCharSequences(CharSequence[] strings, int ind)
    {
        if(ind>=0 && ind<strings.length)
        {
            CharSequence[] sr = new CharSequence[strings.length-1];
            int sri=0;
            for(int i=0;i<strings.length;i++)
            {
                if(i!=ind) sr[sri++] = strings[i];
            }
            return sr;
        }
        return strings;
    }

    public static boolean[] appendBooleans(boolean arr, boolean[] bools)
    {
        int len = bools.length;
        boolean[] sr = new boolean[len+1];
        for(int i=0;i<len;i++)
        {
            sr[i+1] = bools[i];
        }
        sr[0] = arr;
        return sr;
    }


}
