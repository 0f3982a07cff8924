/*
 * Shows dictionary entry text with spans: runs written as "($$$...)" get the pinyin typeface, the
 * headword line and the line after the second newline get the primary typeface when they start
 * with a Chinese character and the secondary one otherwise, and single lines can be coloured as
 * part of speech, heading or expected content. Both public text setters style text only once the
 * pinyin and secondary typefaces are set, and show plain text otherwise. applyStyledText keeps the
 * expected content lines and a cursor into them in fields, so a call with isFirstText resets them
 * and replaces the text, while later calls append and carry on matching.
 */
package com.dorlavio.dict.ccstudent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinyinTextView extends TextView {
    /**
     * Chosen for the headword and definition line when its first character is Chinese;
     * secondaryTypeface is used otherwise.
     */
    Typeface primaryTypeface;
    Typeface secondaryTypeface;
    /**
     * Set only through setPinYinTypeface; while it or secondaryTypeface is null, both public
     * setters show the text unstyled.
     */
    Typeface pinYinTypeface;
    /**
     * Lines of the content passed with the first text; lineCount is their number and lineIndex the
     * next one a shown line must equal to be coloured, kept between calls so appended text
     * continues the match.
     */
    private String[] lines;
    private int lineCount;
    private int lineIndex;
    /**
     * A line counts as part of speech when the first occurrence of any of these sits at index 1 or
     * 4.
     */
    private static final String[] posAbbreviations = {
            "n.", "v.", "vt.", "vi.", "adj.", "adv.", "int.", "interj.", "pron.", "num.",
            "art.", "prpe.", "conj.", "abbrev."};

    /**
     * Whole heading lines; isHeadingLine accepts a line only when it equals one of them.
     */
    private static final String[] headingMarkers = {
            "\u00e3\u20ac\ufffd \u00e7\u0178\u00ad\u00e8\u00af\u00ad \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e6\u00b4\u00be\u00e7\ufffd?\u0178\u00e8\u00af\ufffd \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e5\ufffd\u0152\u00e4\u00b9\u2030\u00e8\u00af\ufffd \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e5\ufffd\ufffd\u00e4\u00b9\u2030\u00e8\u00af\ufffd \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e7\u203a\u00b8\u00e8\u00bf\u2018\u00e8\u00af\ufffd \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e5\ufffd\u201a\u00e8\u00a7\ufffd \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e8\u00be\u00a8\u00e6\u017e\ufffd \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e5\u00a4\u2021\u00e6\u00b3\u00a8 \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e6\ufffd\u00ad\u00e9\u2026\ufffd\u00e4\u00b8\u00be\u00e4\u00be\u2039 \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e6\u2022\u2122\u00e5\u00ad\u00a6\u00e5\ufffd\u201a\u00e8\u20ac\u0192 \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e6\u017e\u201e\u00e8\u00af\ufffd\u00e4\u00b8\u00be\u00e4\u00be\u2039 \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e5\ufffd\u0152\u00e4\u00b9\u2030\u00e5\u2026\u00b3\u00e8\ufffd\ufffd?\u00e8\u00af\ufffd \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e5\ufffd\ufffd\u00e4\u00b9\u2030\u00e5\u2026\u00b3\u00e8\ufffd\ufffd?\u00e8\u00af\ufffd \u00e3\u20ac\u2018",
            "\u00e3\u20ac\ufffd \u00e5\ufffd\u0152\u00e9\u0178\u00b3\u00e5\u00ad\u2014 \u00e3\u20ac\u2018"};

    public PinyinTextView(Context context) {
        this(context, null);
    }

    public PinyinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the spanned text in two passes: pinyin markers are first shrunk in place, then the
     * shrunk text is split into lines and each line is coloured. The result replaces the current
     * text when isFirstText is set and is appended otherwise.
     */
    private void applyStyledText(String displayText, String originalText,
                                 String content, boolean highlightPartOfSpeech,
                                 boolean applyPinyin, boolean isFirstText) {

        SpannableStringBuilder builder = new SpannableStringBuilder(displayText);
        int totalRemoved = 0;
        if (applyPinyin)
        {
            // Each match "($$$x)" becomes "(x)", three characters shorter, so offsets found in
            // displayText are moved back by totalRemoved. For "ab($$$ni)c($$$hao)" the first match
            // 2..9 becomes "(ni)" at 2..6, and the second, found at 10, lands at 7.
            final Pattern pinyinPattern = Pattern.compile("\\(\\${3}(.+?)\\)");
            final Matcher pinyinMatcher = pinyinPattern.matcher(displayText);
            while (pinyinMatcher.find()) {
                String currentPinyin = pinyinMatcher.group().replaceAll("\\$\\$\\$", "");
                final Object pinyinSpan = new PinyinTypefaceSpan("serif", pinYinTypeface);
                builder.replace(pinyinMatcher.start() - totalRemoved,
                        pinyinMatcher.start() - totalRemoved + (pinyinMatcher.end() - pinyinMatcher
                                .start()), currentPinyin);
                // The span covers the whole replacement, parentheses included: the match length
                // minus the three removed dollar signs.
                builder.setSpan(pinyinSpan, pinyinMatcher.start() - totalRemoved, pinyinMatcher
                        .start
                                () - totalRemoved + (pinyinMatcher.end() - pinyinMatcher.start() -
                        3), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                totalRemoved += 3;
            }
        }

        // Line colouring runs only with a non-empty originalText; the public setText passes an
        // empty one, so it only sets the text.
        if (originalText != null && originalText.length() != 0) {
            final String plainText = builder.toString();
            String[] textLines = plainText.split("\n");
            int lineCount = textLines.length;
            // Only the first text of an entry loads the content lines; a leading empty line is
            // skipped so matching starts at the first real one.
            if (isFirstText) {
                this.lines = content.split("\n");
                this.lineCount = lines.length;
                lineIndex = 0;
                if (this.lineCount >= 1) {
                    if (lines[0].length() == 0) {
                        lineIndex++;
                    }
                }
            }
            if (lineCount >= 1) {
                int startPos = 0;
                // startPos tracks where the current line begins in plainText, moving by its length
                // plus the one newline split removed, so indexOf finds this line and not an
                // earlier identical one.
                for (int i = 0; i < lineCount; ++i) {
                    String currentLine = textLines[i];
                    int lineLength = currentLine.length();
                    // Part-of-speech colouring is opt-in per call, while the heading and content
                    // checks run on every line.
                    if (highlightPartOfSpeech && isPartOfSpeechLine(currentLine)) {
                        int foundPos = plainText.indexOf(currentLine, startPos);
                        if (foundPos != -1) {
                            builder.setSpan(
                                    new ForegroundColorSpan(0xFF80BCD0), foundPos,
                                    foundPos + lineLength,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    if (isHeadingLine(currentLine)) {
                        int foundPos = plainText.indexOf(currentLine, startPos);
                        if (foundPos != -1) {
                            builder.setSpan(
                                    new ForegroundColorSpan(Color.BLUE), foundPos,
                                    foundPos + lineLength,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // Content lines must appear in order: only the next expected line is compared,
                    // and lineIndex advances only on a match, so an expected line that never shows
                    // up keeps all later ones from matching.
                    if (matchesLine(currentLine, lines, lineIndex, this.lineCount)) {
                        int foundPos = plainText.indexOf(currentLine, startPos);
                        if (foundPos != -1) {
                            builder.setSpan(
                                    new ForegroundColorSpan(0xFF81B24D), foundPos,
                                    foundPos + lineLength,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        lineIndex++;
                    }
                    startPos += lineLength + 1;
                }
            }
        }
        if (isFirstText) {
            // The builder is passed as a CharSequence, so this reaches TextView's setText and not
            // the String overload below, which would call back into this method.
            setText(builder);
        } else {
            append(builder);
        }
    }

    /**
     * Only the first occurrence of each abbreviation is checked; in " n. book" the "n." is at
     * index 1, so the line counts.
     */
    private boolean isPartOfSpeechLine(String text) {
        final int count = posAbbreviations.length;
        for (int i = 0; i < count; ++i) {
            int position = text.indexOf(posAbbreviations[i]);
            if (position == 1 || position == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes each run of eight spaces from the line, then compares it with allLines[startIndex];
     * false once startIndex reaches endIndex, the number of content lines.
     */
    private boolean matchesLine(String line, String[] allLines, int startIndex, int endIndex) {
        if (startIndex < endIndex) {
            String trimmedLine = line.replaceAll("        ", "");
            if (trimmedLine.length() == allLines[startIndex].length()) {
                if (allLines[startIndex].equals(trimmedLine)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds text with each "($$$x)" reduced to x in the pinyin typeface, applies the size span
     * to start..end of the rebuilt text, then sets typefaces for the first line and for the line
     * between the second and third newlines. The newline positions are taken from the input text,
     * before markers are removed.
     */
    private void applyPinyinText(String text, int start, int end, int fontSize, boolean applyPinyin) {
        int firstNewline = text.indexOf("\n");
        int secondNewline = text.indexOf("\n", firstNewline + 1);
        int thirdNewline = text.indexOf("\n", secondNewline + 1);

        SpannableStringBuilder spannableText = new SpannableStringBuilder();
        int startIndex=0;

        if (applyPinyin)
        {
            Pattern pinyinPattern = Pattern.compile("\\(\\${3}(.+?)\\)");
            Matcher matcher = pinyinPattern.matcher(text);
            while (matcher.find()) {
                // Strips the opening "($$$" and the closing parenthesis; the lazy match ends at
                // the first ")", so the group holds only one.
                String matchedText = matcher.group().replaceAll("\\(\\$\\$\\$", "").replaceAll
                        ("\\)", "");
                spannableText.append(text.substring(startIndex, matcher.start()));
                spannableText.append(matchedText);
                spannableText.setSpan(new PinyinTypefaceSpan("serif", pinYinTypeface),
                        spannableText.length() - matchedText.length(), spannableText
                                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                startIndex = matcher.end();
            }
        }
        spannableText.append(text.substring(startIndex));
        // start and end index the rebuilt text, so they must lie within it after marker removal.
        spannableText.setSpan(new AbsoluteSizeSpan(fontSize), start, end,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        //词目字体设置
        if (firstNewline > 0) {
            // Runs only when the text has a newline after at least one character; the headword
            // span covers 0..firstNewline, an index into the input text.
            Typeface targetTypeface = secondaryTypeface;
            String firstChar = text.substring(0, 1);
            if (!TextUtils.isEmpty(firstChar) && CcStudentUtils.isChineseChar(firstChar)) {
                targetTypeface = primaryTypeface;
            }
            spannableText
                    .setSpan(new PinyinTypefaceSpan("serif", targetTypeface), 0, firstNewline,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        //释义字体设置
        // Only the marker removal above makes the rebuilt text shorter than the input.
        int pinyinTagLength = applyPinyin ? "($$$)".length() : 0;
        // Needs a third newline, and a second newline far enough in that the shifted start stays
        // positive. The span is moved back by one marker's five characters: with one "($$$ni)"
        // before a second newline at 20, the rebuilt text holds "ni" and that newline at 15.
        if (thirdNewline > secondNewline && secondNewline > pinyinTagLength) {
            Typeface targetTypeface = secondaryTypeface;
            // Requires at least two characters between the second and third newline before the
            // first of them is tested for being Chinese.
            if (thirdNewline > secondNewline + 2) {
                String firstChar = text.substring(secondNewline + 1, secondNewline + 2);
                if (!TextUtils.isEmpty(firstChar)) {
                    if (CcStudentUtils.isChineseChar(firstChar)) {
                        targetTypeface = primaryTypeface;
                    }
                }
            }
            spannableText
                    .setSpan(new PinyinTypefaceSpan("serif", targetTypeface),
                            secondNewline - pinyinTagLength,
                            thirdNewline - pinyinTagLength,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannableText);
    }

    /**
     * 判断字符串是否为标题行
     */
    private boolean isHeadingLine(String text) {
        int textLength = text.length();
        // All markers begin with these characters, so a line without them is rejected before the
        // loop.
        if (textLength >= 5 && text.startsWith("\u00e3\u20ac\ufffd")) {
            final int markerCount = headingMarkers.length;
            for (int i = 0; i < markerCount; ++i) {
                // Equal length plus containment means the line equals the marker.
                if (headingMarkers[i].length() == textLength) {
                    if (text.indexOf(headingMarkers[i]) != -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 设置两个字体
     *
     * @param primary   主字体
     * @param secondary 辅助字体
     */
    public void setTypefaces(Typeface primary, Typeface secondary) {
        primaryTypeface = primary;
        secondaryTypeface = secondary;
    }

    /**
     * 加载带拼音的文本
     */
    public void setTextWithPinyin(String text, int start, int end, int fontSize, boolean
            applyPinyin) {
        // primaryTypeface is not required here; it is only chosen for lines that start with a
        // Chinese character.
        if (pinYinTypeface != null && secondaryTypeface != null) {
            applyPinyinText(text, start, end, fontSize, applyPinyin);
        } else {
            super.setText(text);
        }
    }

    /**
     * 设置拼音字体
     */
    public void setPinYinTypeface(Typeface typeface) {
        pinYinTypeface = typeface;
    }

    /**
     * This overload replaces the shown text, like the other setText forms.
     */
    public void setText(String text) {
        if (pinYinTypeface != null && secondaryTypeface != null) {
            // With applyPinyin false and an empty originalText, applyStyledText only wraps the
            // text in a builder and replaces the current text.
            applyStyledText(text, "", "", false, false, true);
        } else {
            super.setText(text);
        }
    }

}
