package com.SeldeVo.MemorionV2;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Alerts implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener, AbsListView.OnScrollListener, View.OnLongClickListener {
    private static  Pattern REV_IMAGE_OR_FORMAT_TAG_PATTERN = Pattern.compile("\\[([PF]\\d+)\\]");
    private static  Pattern REV_FORMAT_TAG_PATTERN = Pattern.compile("\\[([F]\\d+)\\]");
    private static Pattern REV_LINK_TAG_PATTERN = Pattern.compile("(\\s)?(\\[L\\][^\\[\\n]+? ?)?\\[(L\\d+)\\]");
    private static Pattern SWAP_L_P_PATTERN = Pattern.compile("(\\s)?(\\[L\\])(<li>)?(<b>)?(\\[(P\\d+)\\])");
    private static String SWAP_L_P_REPL = "$1$3$4$5$2";

    private static Pattern PATTERN_ADD_SPACE_BEFORE_START_TAG = Pattern.compile("([^\\\\n \u00a0*>\"'\\()}:;c\\]])<([ibu]|small)>");
    private static Pattern PATTERN_ADD_SPACE_BEFORE_LT = Pattern.compile("([^'…(\\]\\n])(&lt;)");
    private static Pattern PATTERN_MARK_BROKEN_TAGS = Pattern.compile("(\\[\\d+ )");
    private static Pattern PATTERN_LINK_TAG_WITH_SPACE_BEFORE = Pattern.compile(" (\\[L\\d+?\\])");
    private static Pattern PATTERN_LINK_TAGS_WITH_A_SINGLE_WORD_INSIDE = Pattern.compile("\\[L\\]([^ ]+?\\[L\\d\\d?\\])");
    private static Pattern PATTERN_TAG_WITH_SPACES_INSIDE = Pattern.compile("\\[ ?([LPF]\\d+) ?\\]\\]?");
    private static Pattern PATTERN_WILDCARD_FILENAME_WITH_SPACES = Pattern.compile("(?i)\\* ?\\. ?(mtbx|memx|docx|xlsx|apkg|txt|csv|tsv|jpg|jpeg|png|mp3)");
    private static Pattern PATTERN_TAGS_TO_REMOVE = Pattern.compile("<\\/?(bl|x)>");

    static String preCleanUpTranslationBlock(String googleRequest, String translatedBlock) {
        // A block starting with ">__" is returned without its marker
        if (translatedBlock.startsWith(">__")) {
            return translatedBlock.substring(3);
        }

        String block = translatedBlock.replace("\\u003c", "<").replace("\\u003e", ">").replace("&#39;", "'");
        // For example, "[ L12 ]]" becomes "[L12]".
        block = PATTERN_TAG_WITH_SPACES_INSIDE.matcher(block).replaceAll("[$1]");
        // For example, "* . TXT" becomes "*.TXT".
        block = PATTERN_WILDCARD_FILENAME_WITH_SPACES.matcher(block).replaceAll("*.$1");

        HashMap<String, String> tags = new HashMap<>();
        // For example, "word [L3]" becomes "word[L3]".
        block = PATTERN_LINK_TAG_WITH_SPACE_BEFORE.matcher(block).replaceAll("$1");
        block = block.replace("[L] ", "[L]");

        for (int i = 0; i < FORMAT_TAGS.length; i++) {
            tags.put("F" + i, FORMAT_TAGS[i]);
        }

        Matcher matcher = REV_FORMAT_TAG_PATTERN.matcher(block);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String tagValue = tags.get(matcher.group(1));
            if (tagValue != null) {
                matcher.appendReplacement(result, tagValue);
            } else {
                // An F index with no entry in FORMAT_TAGS is kept as written.
                matcher.appendReplacement(result, matcher.group());
            }
        }
        matcher.appendTail(result);
        block = result.toString();

        block = block.replace(" [sm]", "[sm]").replace("<i> ", "<i>").replace(" </i>", "</i>").replace("<b> ", "<b>").replace(" </b>", "</b>")
                .replace("<small> ", "<small>").replace(" </small>", "</small>").replace(" <small>:", "<small>:")
                .replace("</ ins> ", "</ins>").replace(" </ del>", "</del>")
                .replace("<li> ", "<li>").replace(" </li>", "</li>");
        block = block.replace("&lt; ", "&lt;").replace("( ", "(").replace(" )", ")")
                .replaceAll("# (\\d)", "#$1");

        block = PATTERN_ADD_SPACE_BEFORE_START_TAG.matcher(block).replaceAll("$1 <$2>");
        block = PATTERN_ADD_SPACE_BEFORE_LT.matcher(block).replaceAll("$1 $2");

        // For example, "[12 " becomes "[12 [||]", which marks a tag that lost its closing bracket.
        block = PATTERN_MARK_BROKEN_TAGS.matcher(block).replaceAll("$1[||]");
        // For example, "[L]word[L3]" becomes "word[L3]". The marker is dropped when the label has
        // no space.
        block = PATTERN_LINK_TAGS_WITH_A_SINGLE_WORD_INSIDE.matcher(block).replaceAll("$1");
        return block;
    }

    /**
     * Replace tags in the block:
     * 1. Image tags to string
     * 2. Add label values
     * 3. < and > to &lt; and &gt;
     * In a strict mode replace also others
     *
     *
     * @param translatedBlock - translated text
     * @param tags - mapping of tags (imageTag1=value1|imageTag2=value2|imageTag3=value3)
     * @return cleaned block
     */

    static String cleanUpTranslationBlock(final String translatedBlock, String tags, boolean strict) {
        // Move link markers behind the image tags that follow them
        String block = Alerts.SWAP_L_P_PATTERN.matcher(translatedBlock).replaceAll(Alerts.SWAP_L_P_REPL);
        // replace standard tags with our tags
        for (int i = 0; i < Alerts.FORMAT_TAGS.length - 4; i++) {
            block = block.replace(Alerts.FORMAT_TAGS[i], "[F" + i + "]");
        }
        // This must run after format tags become [F<i>] and before they are restored below.
        // Otherwise real markup would be escaped too, and only known format tags should survive as
        // raw markup.
        block = block.replace("<", "&lt;").replace(">", "&gt;").replaceAll(" & ", " &amp; ");
        if (strict) {
            block = block.replace("\\u003c", "&lt;").replace("\\u003e", "&gt;").replace("&#39;", "'").replaceAll("\\[ ?([LPF]\\d+) ?\\]\\]?", "[$1]");
            block = block.replaceAll("(?i)\\* ?\\. ?(mtbx|memx|docx|xlsx|apkg|txt|csv|tsv|jpg|jpeg|png|mp3)", "*.$1");
        }

        HashMap<String, String> imageTags = new HashMap<>();
        // Empty pairs and pairs without '=' are skipped. For "a=b=c" only "b" is kept, and a
        // repeated id keeps its last value.
        String[] pairs = tags.split("\\|");
        for (String pair : pairs) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] tagIdValue = pair.split("=");
            if (tagIdValue.length > 1) {
                imageTags.put(tagIdValue[0], tagIdValue[1]);
            }
        }
        // These entries go in after the caller's pairs, so F ids always map to FORMAT_TAGS even if
        // tags defines them.
        for (int i = 0; i < Alerts.FORMAT_TAGS.length; i++) {
            imageTags.put("F" + i, Alerts.FORMAT_TAGS[i]);
        }

        Matcher matcher = REV_IMAGE_OR_FORMAT_TAG_PATTERN.matcher(block);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String tag = matcher.group(1);
            String tagValue = imageTags.get(tag);
            if (tagValue != null) {
                // Format tags are restored as raw markup, and other known ids are wrapped as
                // "[[value]]". Unknown ids stay in their bracket form.
                if (tag.startsWith("F")) {
                    matcher.appendReplacement(result, tagValue);
                } else {
                    matcher.appendReplacement(result, "[[" + tagValue +  "]]");
                }
            } else {
                matcher.appendReplacement(result, matcher.group());
            }
        }
        matcher.appendTail(result);
        block = result.toString();


        // Cleaning up links
        matcher = Alerts.REV_LINK_TAG_PATTERN.matcher(block);
        result = new StringBuffer();

        while (matcher.find()) {
            String prefix = "";
            if (matcher.group(1) != null) {
                prefix = matcher.group(1);
            }
            String label = "";
            if (matcher.group(2) != null) {
                label = matcher.group(2);
            }
            // Convert link tag into original values
            String linkId = imageTags.get(matcher.group(3));
            if (linkId != null) {
                // The label comes from the optional "[L]..." group, so substring(3) removes the
                // leading "[L]" marker. For the first letter set, a label with three or more
                // spaces keeps its marker and its ordinary spaces.
                if (label.contains("[L]")) {
                    if ("haeIpYP".indexOf(linkId.charAt(0)) >= 0) {
                        if (Tools.countOccurrences(label, " ") < 3) {
                            label = label.substring(3).trim();
                            label = label.replace(" ", "\u00A0");
                        }
                    } else {
                        label = label.substring(3).trim();
                        // The first letter of linkId is replaced according to how many spaces the
                        // label has, capped at 3: 0 gives 'L', 1 'K', 2 'k', 3 or more 'X'. For
                        // example, label "[L]two words " with linkId "y42" becomes "two words" and
                        // "K42".
                        linkId = "LKkX".charAt(Math.min(3, Tools.countOccurrences(label, " "))) + linkId.substring(1);
                        if (prefix.isEmpty()) {
                            prefix = " ";
                        }
                    }
                } else {
                    // A link without a label drops the whitespace before it. Ids starting with L,
                    // K or k are normalised to L, so "K7" becomes "L7".
                    if ("LKk".indexOf(linkId.charAt(0)) >= 0) {
                        linkId = "L" + linkId.substring(1);
                        prefix = "";
                    } else if ("haeYP".indexOf(linkId.charAt(0)) >= 0) {
                        prefix = "";
                    }
                }
                // quoteReplacement keeps any '$' or '\' in labels and ids literal.
                matcher.appendReplacement(result, Matcher.quoteReplacement(prefix + label + "[[" + linkId +  "]]"));
            } else matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
        }
        matcher.appendTail(result);
        block = result.toString();

        if (strict) {
            block = block.replace("<i> ", "<i>").replace(" </i>", "</i>").replace("<b> ", "<b>").replace(" </b>", "</b>").replace("<small> ", "<small>").replace(" </small>", "</small>")
                    .replace("</ ins> ", "</ins>").replace(" </ del>", "</del>")
                    .replace("<li> ", "<li>").replace(" </li>", "</li>");
            block = block.replace("&lt; ", "&lt;").replace("( ", "(").replace(" )", ")")
                    .replaceAll("([^\\\\n \u00a0*>\"'\\()}:;c\\]])<([ibu]|small)>", "$1 <$2>")
                    .replaceAll("([^'…(\\]\\n])(&lt;)", "$1 $2").replaceAll("(\\[\\d+ )", "$1[||]");

            StringBuilder newText = new StringBuilder(block);
            ArrayList<Integer> marks = new ArrayList<>();
            // FORMAT_TAGS is read in pairs: the even index opens, the odd index closes. <small>
            // and <li> are not balance-checked. The last four entries are skipped here and in the
            // replacement above, but they are still restored from [F<i>] below.
            for (int i = 0; i < Alerts.FORMAT_TAGS.length - 4; i+=2) {
                if (Alerts.FORMAT_TAGS[i].equals("<small>") || Alerts.FORMAT_TAGS[i].equals("<li>")) {
                    continue;
                }
                Pattern p = Pattern.compile("("+Alerts.FORMAT_TAGS[i]+"|"+Alerts.FORMAT_TAGS[i+1]+")");
                Matcher m = p.matcher(block);
                int openings = 0;
                // position of previous tag
                int prevPos = 0;
                while (m.find()) {
                    if (m.group().equals(Alerts.FORMAT_TAGS[i])) {
                        openings++;
                    }
                    if (m.group().equals(Alerts.FORMAT_TAGS[i+1])) {
                        openings--;
                    }
                    // A closing tag with no open tag is marked at its own position. A second
                    // opening while one is already open is marked at the previous tag. In both
                    // cases the count is reset to 0 or 1.
                    if (openings < 0) {
                        marks.add(m.start());
                        openings += 1;
                    }
                    if (openings > 1) {
                        marks.add(prevPos);
                        openings -= 1;
                    }
                    // A tag starting right after the previous tag's text, as in "<b><b>" or
                    // "<b></b>", is also marked.
                    if (prevPos + Alerts.FORMAT_TAGS[i].length() == m.start()) {
                        marks.add(m.start());
                    }
                    prevPos = m.start();

                }
            }
            for (int i = marks.size() - 1; i >= 0; i--) {
                newText.insert(marks.get(i), "[||]");
            }
            block = newText.toString();
        }

        // For example, " [[E-mail: " becomes "[[email:".
        block = block.replace(" & ", " &amp; ").replace("'\\\\'", "\\'\\\\\\\\\\'").replace(" [[E-mail: ", "[[email:");
        // Removes <bl>, </bl>, <x> and </x> wherever they occur.
        block = PATTERN_TAGS_TO_REMOVE.matcher(block).replaceAll("");

        // Shield ' and "
        StringBuilder newText = new StringBuilder(block);
        int position = block.length();
        // The scan runs backwards over block while inserting into newText. Inserting at a later
        // offset never shifts an earlier one, so offsets from block stay valid. A quote that
        // already has a backslash before it is left as is, so "it's" becomes "it\'s" and "it\'s"
        // is unchanged.
        while ((position = block.lastIndexOf('\'', position)) >= 0) {
            if (position > 0 && block.charAt(position - 1) != '\\' || position == 0) {
                newText.insert(position, '\\');
            }
            position--;
        }
        position = block.length();
        while ((position = block.lastIndexOf('"', position)) >= 0) {
            if (position > 0 && block.charAt(position - 1) != '\\') {
                newText.insert(position, '\\');
            }
            position--;
        }
        return newText.toString();
    }

    private static long getHelpHash(String text) {
        return (  text.substring(0, text.length() / 2).hashCode() +
                ((long) text.substring(text.length() / 2).hashCode()) << 32);

    }

    static boolean appendResourceString(StringBuilder resourceString, String currentHash, String oldHash, String oldHash2, final String resourceName, final String curLang,
                                        final String timeStamp, final  boolean isReadOnly, final String originalText, final String existingTranslations) {
        boolean updated;
        StringBuilder translations = new StringBuilder();
        if (existingTranslations.isEmpty()) {
            if (isReadOnly) {
                // In read-only mode originalText must contain a newline, because its first line is
                // the string id. Without one, substring(0, -1) throws.
                String stringId = originalText.substring(0, originalText.indexOf("\n")).trim();
                // A line break with at most one space on each side becomes a literal "\n". For
                // example, "a \n b" becomes "a\nb".
                String text = originalText.substring(originalText.indexOf("\n") + 1).replaceAll(" ?\n ?", "\\\\n").trim();
                translations.append("<string name=\"").append(resourceName).append("_").append(curLang).append("\">").append(stringId).append("++").append(timeStamp).append("**").append(text)
                        .append("\\n</string>");
            } else {
                String text = originalText.replaceAll(" ?\n ?", "\\\\n").trim();
                translations.append("<string name=\"").append(resourceName).append("_").append(curLang).append("\">").append(text).append("</string>");
            }
        } else {
            translations.append(existingTranslations);
        }
        translations.append("\n");

        // The hash covers the trailing "\n" appended above. The result is true only when it equals
        // oldHash2.
        String curHash = String.valueOf(translations.toString().hashCode());
        resourceString.append("<string name=\"").append(resourceName).append("_").append(curLang).append("_hashes\">").append(currentHash)
                .append(",").append(oldHash).append(",").append(curHash).append("</string>\n");
        resourceString.append(translations);
        updated = curHash.equals(oldHash2);
        return updated;
    }

    private static String[] readHelpFromAssets(Context context, String fileName) {
        StringBuilder buf=new StringBuilder();
        String[] lines = new String[0];
        BufferedReader in=null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));

            String str;

            while ((str=in.readLine()) != null) {
                buf.append("\n").append(str);
            }
            // Each line is prefixed with "\n" and the first one is cut off. An empty or unreadable
            // asset therefore yields an empty array.
            if (buf.length() > 0) {
                lines = buf.substring(1).split("\n");
            }

        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            if (in!=null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Tools.handleException(e);
                }
            }
        }
        return lines;
    }

    private static String readFileFromAssets(Context context, String fileName) {
        StringBuilder buf=new StringBuilder();
        String text = "";
        BufferedReader in=null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));

            String str;

            while ((str=in.readLine()) != null) {
                buf.append("\n").append(str);
            }
            // An empty or unreadable asset yields "". Line endings become "\n", and a trailing
            // line break is dropped.
            if (buf.length() > 0) {
                text = buf.substring(1);
            }

        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            if (in!=null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Tools.handleException(e);
                }
            }
        }
        return text;
    }

}
