/*
 * Turns a dictionary record made of "key<TAB>value" lines into HTML by wrapping each piece of
 * content in head and tail template strings looked up by key. loadData must run first: it reads
 * resource strings and parses the template stream into the static map, and formatBody returns an
 * empty string until that map holds entries. formatBody maps each line's key to a WordFormat. For
 * grouped sections it scans ahead to the last line of the run, hands that range to a builder, then
 * resumes after it. The builders share static counters for meaning prefixes, so numbering carries
 * across sections and restarts whenever a word heading is built.
 */
package com.dorlavio.dict.ccstudent;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single shared instance is used. Resource strings live in instance fields, while the template
 * map and the prefix counters are static and so shared by every caller.
 */
public class WordHtmlFormatter {
	/**
	 * Maps a template key to an ItemData whose title is the head text and subtitle the tail text,
	 * kept in file order. loadData clears and refills it on every call.
	 */
	private static LinkedHashMap<String, ItemData> entryMap = null;

	private static WordHtmlFormatter instance = new WordHtmlFormatter();

	/**
	 * The strings from here to exampleTerminator are read from resources by loadData and are null
	 * before it runs. The first three are labels searched for by formatRadical; the rest steer
	 * linkifyWord and example joining.
	 */
	private String radicalTag;
	private String strokeTag;
	private String strokeCountTag;
	private String splitDelimiter;
	private String prefixMarker;
	private String endMarker;
	private String altEndMarker;
	private String exampleSeparator;
	private String exampleTerminator;
	/**
	 * Prefixes put in front of numbered meanings, indexed by meanIndex or sentenceIndex. loadData
	 * fills the array only on its first call, and later calls keep it.
	 */
	private String[] meanPrefixes;
	/**
	 * Stays 1.0 on large screens. Otherwise loadData sets it from a dimension resource, and any
	 * value other than 1.0 sends picture templates through applyScale.
	 */
	private float scale = 1.0f;
	/**
	 * Upper bound for meanIndex when indexing meanPrefixes. It is 30 until loadData sets it to the
	 * loaded array's length.
	 */
	private int meanCount = 30;

	private WordHtmlFormatter() {
	}

	public static WordHtmlFormatter getInstance() {
		return instance;
	}

	/**
	 * Context from the most recent loadData call, used there to read resources.
	 */
	private static Context appContext;

	/**
	 * Index of the next prefix for a top-level numbered meaning. It is static, set to 0 by
	 * buildWordBlock, and advanced by buildMeanings and buildExampleEntry, so numbering continues
	 * from one section to the next.
	 */
	private static int meanIndex = 0;

	/**
	 * Prefix index for sub-meanings inside buildExampleEntry. It restarts at 0 for each "sp" entry
	 * and each "p" entry.
	 */
	private static int sentenceIndex = 0;

	/**
	 * Set to 0 together with meanIndex in buildWordBlock.
	 */
	private static int exampleIndex = 0;

	/**
	 * Produces the template key for a format, which is the constant's own name. Any constant
	 * without a case, such as wffNone_CC, yields "". Since loadData never stores an empty key,
	 * wrapping with that tag returns the content unchanged.
	 */
	private String getTagName(WordFormat wf) {
		String tag = "";
		switch (wf) {
		case wffWord_CC:
			tag = "wffWord_CC";
			break;
		case wffPhonetic_CC:
			tag = "wffPhonetic_CC";
			break;
		case wffWordMean_CC:
			tag = "wffWordMean_CC";
			break;
		case wffSentence_CC:
			tag = "wffSentence_CC";
			break;
		case wffAntonym_CC:
			tag = "wffAntonym_CC";
			break;
		case wffThesaurus_CC:
			tag = "wffThesaurus_CC";
			break;
		case wffDP_CC:
			tag = "wffDP_CC";
			break;
		case wffBX_CC:
			tag = "wffBX_CC";
			break;
		case wffCK_CC:
			tag = "wffCK_CC";
			break;
		case wffGC_CC:
			tag = "wffGC_CC";
			break;
		case wffBK_CC:
			tag = "wffBK_CC";
			break;
		case wffFYGL_CC:
			tag = "wffFYGL_CC";
			break;
		case wffTYGL_CC:
			tag = "wffTYGL_CC";
			break;
		case wffTYZ_CC:
			tag = "wffTYZ_CC";
			break;
		case wffIdiomWord_CC:
			tag = "wffIdiomWord_CC";
			break;
		case wffWordType_CC:
			tag = "wffWordType_CC";
			break;
		case wffLiRu_CC:
			tag = "wffLiRu_CC";
			break;
		case wffWorder_CC:
			tag = "wffWorder_CC";
			break;
		case wffWorderPhonetic_CC:
			tag = "wffWorderPhonetic_CC";
			break;
		case wffWorderType_CC:
			tag = "wffWorderType_CC";
			break;
		case wffWorderMean_CC:
			tag = "wffWorderMean_CC";
			break;
		case wffWorderSentence_CC:
			tag = "wffWorderSentence_CC";
			break;
		case wffExWorder_CC:
			tag = "wffExWorder_CC";
			break;
		case wffPicture_CC:
			tag = "wffPicture_CC";
			break;
		case wffSentencePhonetic_CC:
			tag = "wffSentencePhonetic_CC";
			break;
		case wffLiRuSpeakerPhonetic_CC:
			tag = "wffLiRuSpeakerPhonetic_CC";
			break;
		case wffNewLine_CC:
			tag = "wffNewLine_CC";
			break;
		case wffWord_XBXS_CC:
			tag = "wffWord_XBXS_CC";
			break;
		case wffBuShou_CC:
			tag = "wffBuShou_CC";
			break;
		case wffBiHua_CC:
			tag = "wffBiHua_CC";
			break;
		case wffZhengXu_CC:
			tag = "wffZhengXu_CC";
			break;
		case wffNiXu_CC:
			tag = "wffNiXu_CC";
			break;
		case wffZhuYi_CC:
			tag = "wffZhuYi_CC";
			break;
		case wffBiYiBi_CC:
			tag = "wffBiYiBi_CC";
			break;
		case wffGuanLian_CC:
			tag = "wffGuanLian_CC";
			break;
		case wffXingJinZi_CC:
			tag = "wffXingJinZi_CC";
			break;
		case wffCiLeiXing_CC:
			tag = "wffCiLeiXing_CC";
			break;
		case wffYingJinZi_CC:
			tag = "wffYingJinZi_CC";
			break;
		case wffDYZBX_CC:
			tag = "wffDYZBX_CC";
			break;
		case wffBuShou_XBXS_CC:
			tag = "wffBuShou_XBXS_CC";
			break;
		case wffGoto_CC:
			tag = "wffGoto_CC";
			break;
		case wffWord_Big5_CC:
			tag = "wffWord_Big5_CC";
			break;
		case wffLocal_CC:
			tag = "wffLocal_CC";
			break;
		case wffYiMing_CC:
			tag = "wffYiMing_CC";
			break;
		case wffKB_WINDOW_CC:
			tag = "wffKB_WINDOW_CC";
			break;
		case wffPicture_Name:
			tag = "wffPicture_Name";
			break;
		}
		return tag;
	}

	/**
	 * Wraps content in the template named after the format. A key absent from the map leaves the
	 * content as it is.
	 */
	private String wrapByTag(WordFormat wf, String content) {
		return wrapWithTemplate(getTagName(wf), content);
	}

	/**
	 * Used for phonetic fields and for text found inside "($...)" marks, so angle brackets show up
	 * as text instead of being read as HTML tags.
	 */
	private static String escapeAngle(String s) {
		// Tone conversion runs first. The escapes lack ";", giving "&lt" and "&gt".
		return PinyinConverter.toToneMarks(s).replaceAll("<", "&lt").replaceAll(">", "&gt");
	}

	/**
	 * Joins the values of lines start..end with no separator and formats the joined text once with
	 * wf, between the head and tail templates. For example, lines "bx<TAB>A" and "bx<TAB>B" give a
	 * single formatted "AB". Callers must pass indices that lie inside the array.
	 */
	private String wrapRange(String[] lines, int start, int end, WordFormat wf, String headTag, String tailTag) {
		String s = "";
		if (lines != null) {
			StringBuilder sb = new StringBuilder();
			// With null content the head template is emitted as its title, a newline, its subtitle
			// and a newline, which opens the section.
			s = wrapWithTemplate(headTag, null);
			for (int i = start; i <= end; i++) {
				String content = getTagValue(lines[i]);
				sb.append(content);
			}
			s += formatByTag(wf, sb.toString());
			s += wrapWithTemplate(tailTag, null);
		}
		return s;
	}

	/**
	 * Renders a run of meaning lines. Each line that is not taken up as an example becomes its own
	 * wordmean block, whatever its key. The "lr" lines directly after a meaning become that
	 * meaning's example sentence.
	 */
	private String buildMeanings(String[] lines, int start, int end, boolean hasMoreThanOneMean) {
		String s = "";
		if (lines != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(wrapWithTemplate("allmean_head", null));
			boolean hasDefinition = false;
			for (int i = start; i <= end; i++) {
				sb.append(wrapWithTemplate("wordmean_head", null));
				// Numbered mode takes the next shared prefix. Once meanIndex reaches meanCount,
				// the sequence element is left out entirely. In single-meaning mode an empty
				// sequence template is emitted.
				if (hasMoreThanOneMean) {
					if (meanIndex < meanCount) {
						String leading = meanPrefixes[meanIndex++];
						sb.append(wrapWithTemplate("wffWordMeanSequence", leading));
					}
				} else {
					sb.append(wrapWithTemplate("wffWordMeanSequence", null));
				}
				String content = getTagValue(lines[i]);
				// The regex matches the literal four characters backslash, r, backslash, n in the
				// text, not real control characters. So "a\r\nb" written out that way becomes
				// "a</br>b".
				content = content.replaceAll("\\\\r\\\\n", "</br>");
				sb.append(formatByTag(WordFormat.wffWordMean_CC, content));
				hasDefinition = false;
				int index = i;
				// the "lr" lines that follow a meaning are its examples
				while (index + 1 <= end) {
					String key = getTagKey(lines[index + 1]);
					if ("lr".equals(key)) {
						index++;
						hasDefinition = true;
					} else {
						break;
					}
				}
				// The examples span i+1..index. Setting i to index makes the for-loop's increment
				// skip past the lines already used.
				if (hasDefinition) {
					String t = buildExample(lines, i + 1, index, false);
					sb.append(t);
					i = index;
				}
				sb.append(wrapWithTemplate("wordmean_tail", null));
			}
			sb.append(wrapWithTemplate("allmean_tail", null));
			s = sb.toString();
		}
		return s;
	}

	/**
	 * True only when the line splits on tabs into exactly two fields and the first equals
	 * expected. "k<TAB>" splits into one field, because String.split drops trailing empty strings,
	 * so it does not match.
	 */
	private boolean matchesTagPair(String expected, String line) {
		if (TextUtils.isEmpty(line)) {
			return false;
		}
		String[] splittedString = line.split("\t");
		if (splittedString != null && splittedString.length == 2 && expected.equals(splittedString[0])) {
			return true;
		}
		return false;
	}

	/**
	 * Counts "s" and "sp" lines anywhere in the range, not only adjacent ones. formatBody passes
	 * the rest of the record, so two such lines anywhere later turn numbering on.
	 */
	private boolean hasMultipleMeanings(String[] lines, int start, int end) {
		int count = 0;
		for (int i = start; i <= end; i++) {
			WordFormat wf = parseTagCode(getTagKey(lines[i]));
			switch (wf) {
			case wffWordMean_CC:
			case wffExWorder_CC:
				count++;
				break;
			}
		}
		return count > 1;
	}

	private String wrapContent(WordFormat wf, String source) {
		return wrapByTag(wf, source);
	}

	/**
	 * Gives "" unless the line has exactly one tab. "s<TAB>a<TAB>b" has three fields and so yields
	 * "".
	 */
	private String getTagKey(String content) {
		String key = "";
		if (!TextUtils.isEmpty(content)) {
			String[] splittedString = content.split("\t");
			if (splittedString != null && splittedString.length == 2) {
				return splittedString[0];
			}
		}
		return key;
	}

	/**
	 * Example: with title "<b>" and subtitle "</b>", content "x" gives "<b>x</b>\n". Null or empty
	 * content gives "<b>\n</b>\n". A key with no template returns content as given, which may be
	 * null.
	 */
	private String wrapWithTemplate(String key, String content) {
		String s = content;
		ItemData template = entryMap.get(key);
		if (template != null) {
			if (!TextUtils.isEmpty(content)) {
				s = template.title + content + template.subtitle + "\n";
			} else {
				s = template.title + "\n" + template.subtitle + "\n";
			}
		}
		return s;
	}

	/**
	 * Builds the headword header. Resetting meanIndex here makes each headword's meanings start
	 * again at the first prefix. The word template is chosen by whether
	 * CcStudentUtils.isChineseChar accepts the word.
	 */
	private String buildWordBlock(String s, String phonetic, boolean isPlainText) {
		meanIndex = 0;
		exampleIndex = 0;
		StringBuilder sb = new StringBuilder();
		sb.append(wrapWithTemplate("word_head", null));
		sb.append(wrapWithTemplate("word_tail2", null));
		sb.append(wrapWithTemplate("word_content_head", null));
		if (CcStudentUtils.isChineseChar(s)) {
			sb.append(wrapWithTemplate("wffWord_XBXS_CC", s));
		} else {
			sb.append(wrapWithTemplate("wffWord_CC", s));
		}
		// An empty phonetic is replaced by a single space, so the template still gets non-empty
		// content and wraps it instead of emitting an empty pair.
		sb.append(wrapWithTemplate("wffPhonetic_CC", (!TextUtils.isEmpty(phonetic) ? escapeAngle(phonetic) : " ")));
		// The sound template receives the raw phonetic, without tone conversion or escaping.
		String tmp = wrapWithTemplate("wffSoundPicture", phonetic);
		if (scale != 1.0f) {
			tmp = applyScale(tmp);
		}
		sb.append(tmp);
		// The stroke picture is added only for plain-text requests.
		if (isPlainText) {
			tmp = wrapWithTemplate("wffStrokePicture", s);
			if (scale != 1.0f) {
				tmp = applyScale(tmp);
			}
			sb.append(tmp);
		}
		if (hasHztPicture(s)) {
			tmp = wrapWithTemplate("wffHZTPicture", s);
			if (scale != 1.0f) {
				tmp = applyScale(tmp);
			}
			sb.append(tmp);
		}
		sb.append(wrapWithTemplate("word_content_tail", null));
		return sb.toString();
	}

	/**
	 * For each value containing "jpg_", vsStr is the text from index 1 up to "jpg_". The path is
	 * the value with every vsStr removed and "_jpg" removed, and the name is vsStr without
	 * underscores. Example: "#a_bjpg_x_jpg" gives vsStr "a_b", path "#jpg_x" and name "ab". Values
	 * without "jpg_" are skipped, but the head and tail are still emitted.
	 */
	private String buildPictures(String[] lines, int start, int end) {
		StringBuilder sb = new StringBuilder();
		String picName;
		String vsStr;
		String picPath;
		if (lines != null) {
			sb.append(wrapWithTemplate("picture_head", null));
			for (int i = start; i <= end; i++) {
				String content = getTagValue(lines[i]);
				int pos = content.indexOf("jpg_");
				if (pos != -1) {
					vsStr = content.substring(1, pos);
					// replaceAll reads vsStr as a regular expression and removes every occurrence
					// of it, not just the first.
					picName = content.replaceAll(vsStr, "");
					picPath = picName.replaceAll("_jpg", "");
					picName = vsStr.replaceAll("_", "");
					sb.append(formatByTag(WordFormat.wffPicture_CC, picPath));
					picName = formatByTag(WordFormat.wffPicture_Name, picName);
					sb.append(picName);
				}
			}
			sb.append(wrapWithTemplate("picture_tail", null));
		}
		return sb.toString();
	}

	/**
	 * Joins the example values after the "例：" lead-in with exampleSeparator between them.
	 * exampleTerminator is appended unless CcStudentUtils.isCjkPunctuation accepts the last
	 * character. When addEmptyChars is set, three "&nbsp" markers come before the lead-in.
	 */
	private String buildExample(String[] lines, int start, int end, boolean addEmptyChars) {
		String s = "";
		if (lines != null) {
			StringBuilder sb = new StringBuilder(addEmptyChars ? "&nbsp&nbsp&nbsp例：" : "例：");
			s = wrapWithTemplate("liru_head", null);
			for (int i = start; i <= end; i++) {
				if (i != start) {
					sb.append(exampleSeparator);
				}
				String content = getTagValue(lines[i]);
				sb.append(content);
			}
			if (sb.length() > 0 && !CcStudentUtils.isCjkPunctuation(sb.substring(sb.length() - 1))) {
				sb.append(exampleTerminator);
			}
			s += formatByTag(WordFormat.wffLiRu_CC, sb.toString());
			s += wrapWithTemplate("liru_tail", null);
		}
		return s;
	}

	/**
	 * Phonetic formats get tone conversion and angle escaping; every other format gets the
	 * "($...)" styling instead. Meaning and example formats then also pass through formatRadical
	 * for label links, and the result is wrapped in the format's own template.
	 */
	private String formatByTag(WordFormat wf, String content) {
		String s = null;
		if (wf == WordFormat.wffWorderPhonetic_CC || wf == WordFormat.wffPhonetic_CC) {
			s = escapeAngle(content);
		} else {
			s = formatBracketMarks(content);
		}
		if (WordFormat.wffWordMean_CC == wf || WordFormat.wffLiRu_CC == wf || WordFormat.wffWorderMean_CC == wf) {
			s = wrapByTag(wf, formatRadical(s));
		} else if (WordFormat.wffWorder_CC == wf) {
			s = wrapByTag(wf, "" + s);
		} else {
			s = wrapByTag(wf, s);
		}
		return s;
	}

	/**
	 * Example: "s<TAB>meaning" gives "meaning". Lines that do not split into exactly two fields
	 * give "".
	 */
	private String getTagValue(String s) {
		String value = "";
		if (!TextUtils.isEmpty(s)) {
			String[] splittedString = s.split("\t");
			if (splittedString != null && splittedString.length == 2) {
				return splittedString[1];
			}
		}
		return value;
	}

	// turns the words after the label into links
	private String linkifyWord(String s, String label) {
		// The label must be followed by at least two characters. Otherwise the string comes back
		// unchanged, as it does when the label is absent. Only the first occurrence of the label
		// is processed.
		int index = s.indexOf(label);
		if (index == -1) {
			return s;
		}
		int featureLen = label.length();
		int len = s.length();
		if (index + featureLen + 2 > len) {
			return s;
		}
		int endIndex = 0;
		// Each step checks the character at i-1, starting just after the label. It stops at the
		// first endMarker or "(". If neither is found before the next-to-last position, endIndex
		// becomes the string's length.
		for (int i = index + featureLen + 1; i < len; i++) {
			String currChar = s.substring(i - 1, i);
			if (endMarker.equals(currChar) || "(".equals(currChar)) {
				endIndex = i;
				break;
			} else if (i == len - 1) {
				endIndex = len;
				break;
			}
		}
		// Example with label "X" in "Xab(c)": the scan stops at "(" with endIndex 4, so text is
		// "ab", s1 is "X" and s2 is "(c)". Each delimiter-separated word of text becomes a link
		// whose href wraps the word in "$$$".
		String text = s.substring(index + featureLen, endIndex - 1);
		StringBuilder sb = new StringBuilder();
		String s1 = s.substring(0, index + featureLen);
		String s2 = s.substring(endIndex - 1);
		if (!text.contains(splitDelimiter)) {
			sb.append(s1).append("<a href=\"$$$").append(text).append("$$$\" color=\"#0000FF\">").append(text).append("</a>");
		} else {
			String[] split = text.split(splitDelimiter);
			int len1 = split.length;
			sb.append(s1).append("<a href=\"$$$").append(split[0]).append("$$$\" color=\"#0000FF\">").append(split[0]).append("</a>");
			for (int i = 1; i < len1; i++) {
				sb.append(splitDelimiter);
				sb.append("<a href=\"$$$").append(split[i]).append("$$$\" color=\"#0000FF\">").append(split[i]).append("</a>");
			}
		}
		// The remainder is split on the delimiter. A piece that starts with prefixMarker and ends
		// with either end marker has the text between its first character and endMarker turned
		// into a link.
		String[] split = s2.split(splitDelimiter);
		String p;
		if (split != null) {
			for (String piece : split) {
				if (piece.startsWith(prefixMarker) && (piece.endsWith(endMarker) || piece.endsWith(altEndMarker))) {
					String rest = piece.substring(1);
					if (!TextUtils.isEmpty(rest) && rest.contains(endMarker)) {
						String[] tmpArray = rest.split(endMarker);
						if (tmpArray != null && tmpArray.length == 2) {
							sb.append(splitDelimiter).append(prefixMarker).append("<a href=\"$$$").append(tmpArray[0])
									.append("$$$\" color=\"#0000FF\">").append(tmpArray[0]).append("</a>").append(endMarker)
									.append(tmpArray[1]);
						}
					} else {
						sb.append(piece);
					}
				} else {
					sb.append(piece);
				}
			}
			p = sb.toString();
		} else {
			p = s;
		}
		return p;
	}

	/**
	 * Walks the "sp" section. At each "sp" line it extends over the following "py", "ps", "pl" and
	 * "clx" lines and renders them as one entry through buildExampleEntry. It then looks at the
	 * line where that scan stopped: if it is "clx", that line is emitted as a word-type block.
	 * Other lines add nothing.
	 */
	private String buildWorderBlock(String[] lines, int start, int end, boolean hasMoreThanOneMean) {
		String content = "";
		content += wrapWithTemplate("wffWorder_header", null);
		int index = start;
		while (index <= end) {
			String key = getTagKey(lines[index]);
			String content1 = getTagValue(lines[index]);
			if ("sp".equals(key)) {
				int indexSave = index;
				while (index + 1 <= end) {
					key = getTagKey(lines[index + 1]);
					if ("py".equals(key) || "ps".equals(key) || "pl".equals(key) || "clx".equals(key)) {
						index++;
					} else {
						break;
					}
				}
				// Sub-meaning numbering restarts for every entry.
				sentenceIndex = 0;
				content += buildExampleEntry(lines, indexSave, index, hasMoreThanOneMean);
			}
			key = getTagKey(lines[index]);
			if ("clx".equals(key)) {
				content1 = getTagValue(lines[index]);
				content += formatByTag(WordFormat.wffCiLeiXing_CC, content1);
			}
			index++;
		}
		content += wrapWithTemplate("wffWorder_tail", null);
		return content;
	}

	// counts the "ps" meanings up to the first line that is no meaning, example or picture
	private boolean hasMultipleWorderMeans(String[] lines, int start, int end) {
		int count = 0;
		for (int i = start; i <= end; i++) {
			WordFormat wf = parseTagCode(getTagKey(lines[i]));
			switch (wf) {
			case wffSentence_CC:
			case wffLiRu_CC:
			case wffWorderSentence_CC:
			case wffPicture_CC:
				break;
			case wffWorderMean_CC:
				count++;
				break;
			default:
				return count > 1;
			}
		}
		return count > 1;
	}

	/**
	 * For each "p" line it emits a heading with an anchor. This is followed by an optional "py"
	 * line, an optional "clx" line, and a run of "ps" meanings, each followed by its "pl" examples
	 * and "ft" pictures. The outer loop still visits the lines consumed here, but ignores every
	 * key except "p".
	 */
	private String buildWorderEntries(String[] lines, int start, int end) {
		StringBuilder sb = new StringBuilder();
		if (lines != null) {
			sb.append(wrapWithTemplate("wffWorder_header", null));
			for (int i = start; i <= end; i++) {
				String key = getTagKey(lines[i]);
				String content = getTagValue(lines[i]);
				if ("p".equals(key)) {
					sentenceIndex = 0;
					int code = 0;
					// A "[1]", "[2]" or "[3]" marker is removed from the text and selects a code
					// for one extra character placed after the heading.
					if (content.indexOf("[1]") != -1) {
						content = content.replace("[1]", "");
						code = 0xb9;
					} else if (content.indexOf("[2]") != -1) {
						content = content.replace("[2]", "");
						code = 0xb2;
					} else if (content.indexOf("[3]") != -1) {
						content = content.replace("[3]", "");
						code = 0xb3;
					}
					StringBuilder str1 = new StringBuilder();
					str1.append("【<a name=\"wffWorder_CC").append(content).append("\">").append(content).append("</a>】");
					if (code != 0) {
						// byte-order mark plus the little-endian superscript digit
						byte[] bs = new byte[] { -1, -2, (byte) (code & 0xff), (byte) (code >> 8 & 0xff) };
						String str = new String(bs);
						// If the charset name is rejected, str keeps the default-charset decoding
						// of the same four bytes.
						try {
							str = new String(bs, "unicode");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						str1.append(str);
					}
					sb.append(formatByTag(WordFormat.wffWorder_CC, str1.toString()));
					int j = i + 1;
					if (j > end) {
						// Reaching the end of the range leaves the outer loop, so no tail lines
						// are read beyond end.
						break;
					}
					key = getTagKey(lines[j]);
					content = getTagValue(lines[j]);
					if ("py".equals(key)) {
						sb.append(formatByTag(WordFormat.wffWorderPhonetic_CC, content));
						j++;
						if (j > end) {
							break;
						}
					}
					key = getTagKey(lines[j]);
					content = getTagValue(lines[j]);
					if ("clx".equals(key)) {
						sb.append(formatByTag(WordFormat.wffCiLeiXing_CC, content));
						j++;
						if (j > end) {
							break;
						}
					}
					// Counting starts after the optional "py" and "clx" lines, so only the "ps"
					// lines decide whether meanings get prefixes.
					boolean moreThanOneMeaning = hasMultipleWorderMeans(lines, j, end);
					// This local counter shadows the static meanIndex. Each "p" entry numbers its
					// meanings from the first prefix and leaves the shared counter unchanged.
					int meanIndex = 0;
					key = getTagKey(lines[j]);
					content = getTagValue(lines[j]);
					while ("ps".equals(key)) {
						if (j > end) {
							break;
						}
						String tmpStr = "";
						if (moreThanOneMeaning) {
							if (meanIndex < meanCount) {
								tmpStr += meanPrefixes[meanIndex++];
							}
						}
						sb.append(formatByTag(WordFormat.wffWorderMean_CC, tmpStr + content));
						j++;
						if (j > end) {
							break;
						}
						key = getTagKey(lines[j]);
						content = getTagValue(lines[j]);
						// Collects the consecutive "pl" lines as one example sentence. It is
						// emitted only if at least one such line exists, which is the case when
						// index has moved past j.
						StringBuilder exampleSb = new StringBuilder("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;例：");
						int index = j;
						while ("pl".equals(key)) {
							if (index > end) {
								break;
							}
							if (index > j) {
								exampleSb.append(exampleSeparator);
							}
							exampleSb.append(content);
							index++;
							if (index > end) {
								break;
							}
							key = getTagKey(lines[index]);
							content = getTagValue(lines[index]);
						}
						if (index > j) {
							if (!CcStudentUtils.isCjkPunctuation(exampleSb.substring(exampleSb.length() - 1))) {
								exampleSb.append(exampleTerminator);
							}
							sb.append(formatByTag(WordFormat.wffWorderSentence_CC, exampleSb.toString()));
						}
						// Consecutive "ft" lines after the examples are rendered as one picture
						// block.
						if (index <= end) {
							key = getTagKey(lines[index]);
							content = getTagValue(lines[index]);
							int indexSave1 = index;
							boolean hasPictures = false;
							while (index <= end) {
								if (matchesTagPair("ft", lines[index])) {
									index++;
									hasPictures = true;
								} else {
									break;
								}
							}
							if (hasPictures) {
								sb.append(buildPictures(lines, indexSave1, index - 1));
							}
						}
						if (index <= end) {
							key = getTagKey(lines[index]);
							content = getTagValue(lines[index]);
						}
						// j moves past everything consumed. If the next line is another "ps", the
						// while loop renders it as the next meaning.
						j = index;
					}
				}
			}
			sb.append(wrapWithTemplate("wffWorder_tail", null));
		}
		return sb.toString();
	}

	/**
	 * Renders one "sp" entry starting at start. It returns "" when the range ends before a meaning
	 * is reached, for example when it holds only "sp" and "py". With several "ps" meanings the
	 * heading gets its own line and each meaning is prefixed from sentenceIndex. With one meaning,
	 * the meaning is joined to the heading line.
	 */
	private String buildExampleEntry(String[] lines, int start, int end, boolean hasMoreThanOneMeaning) {
		StringBuilder sb = new StringBuilder();
		StringBuilder entrySb = new StringBuilder();
		String key = getTagKey(lines[start]);
		String content = getTagValue(lines[start]);
		boolean isShape = false;
		// A heading that starts with this fixed two-character text never receives the shared
		// meaning prefix.
		if (content.startsWith("\u7284\u89d2")) {
			isShape = true;
		}
		int code = 0;
		if (content.indexOf("[1]") != -1) {
			content = content.replace("[1]", "");
			code = 0xb9;
		} else if (content.indexOf("[2]") != -1) {
			content = content.replace("[2]", "");
			code = 0xb2;
		} else if (content.indexOf("[3]") != -1) {
			content = content.replace("[3]", "");
			code = 0xb3;
		}
		// Square brackets around the anchor set these headings apart from the "【】" headings built
		// for "p" entries.
		entrySb.append("[<a name=\"wffExWorder_CC").append(content).append("\">").append(content).append("</a>]");
		if (code != 0) {
			entrySb.append(CcStudentUtils.intToUnicodeString(code));
		}
		int index = start + 1;
		if (index > end) {
			return "";
		}
		key = getTagKey(lines[index]);
		content = getTagValue(lines[index]);
		if ("py".equals(key)) {
			// The pinyin is wrapped as "(($py$))". formatBracketMarks later matches the inner
			// "($py$)", so the output shows "(" then the styled pinyin then ")".
			entrySb.append("(($").append(content).append("$))");
			index++;
			if (index > end) {
				return "";
			}
			key = getTagKey(lines[index]);
			content = getTagValue(lines[index]);
		}
		if ("clx".equals(key)) {
			entrySb.append(content);
			index++;
			if (index > end) {
				return "";
			}
			key = getTagKey(lines[index]);
			content = getTagValue(lines[index]);
		}
		// Checks the lines from the first meaning onward to choose between the multi-meaning
		// layout and the single-meaning layout.
		if (hasMultipleWorderMeans(lines, index, end)) {
			// The heading takes the next shared prefix only when it is not a shape entry, the
			// record has several meanings, and prefixes remain.
			if (!isShape && hasMoreThanOneMeaning) {
				if (meanIndex < meanCount) {
					entrySb.insert(0, meanPrefixes[meanIndex++]);
				}
			}
			sb.append(formatByTag(WordFormat.wffWorderMean_CC, entrySb.toString()));
			while (index <= end) {
				if ("ps".equals(key)) {
					// Each sub-meaning gets a prefix from sentenceIndex followed by three spaces.
					// This counter is separate from the shared meanIndex.
					sb.append(formatByTag(WordFormat.wffWorderMean_CC, meanPrefixes[sentenceIndex++] + "   " + content));
					index++;
					if (index <= end) {
						key = getTagKey(lines[index]);
						content = getTagValue(lines[index]);
						if ("pl".equals(key)) {
							StringBuilder exampleSb = new StringBuilder("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;例：");
							int indexSave = index;
							while (index <= end) {
								key = getTagKey(lines[index]);
								if ("pl".equals(key)) {
									if (indexSave != index) {
										exampleSb.append(exampleSeparator);
									}
									exampleSb.append(getTagValue(lines[index]));
									index++;
								} else {
									break;
								}
							}
							if (exampleSb.length() > 0) {
								if (!CcStudentUtils.isCjkPunctuation(exampleSb.substring(exampleSb.length() - 1))) {
									exampleSb.append(exampleTerminator);
								}
							}
							sb.append(formatByTag(WordFormat.wffWorderSentence_CC, exampleSb.toString()));
						}
					}
					if (index <= end) {
						key = getTagKey(lines[index]);
						content = getTagValue(lines[index]);
					}
				} else {
					break;
				}
			}
		} else if ("ps".equals(key)) {
			entrySb.append(content);
			// The prefix is skipped for shape entries. It is also skipped while the record has a
			// single meaning and no prefix has been used yet. Example: with hasMoreThanOneMeaning
			// false and meanIndex 2 from earlier entries, this entry still gets meanPrefixes[2].
			if (!(isShape || (!hasMoreThanOneMeaning && meanIndex <= 0))) {
				if (meanIndex < meanCount) {
					entrySb.insert(0, meanPrefixes[meanIndex++]);
				}
			}
			sb.append(formatByTag(WordFormat.wffWorderMean_CC, entrySb.toString()));
			index++;
			if (index <= end) {
				key = getTagKey(lines[index]);
				content = getTagValue(lines[index]);
				if ("pl".equals(key)) {
					StringBuilder exampleSb = new StringBuilder("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;例：");
					int indexSave = index;
					while (index <= end) {
						key = getTagKey(lines[index]);
						if ("pl".equals(key)) {
							if (indexSave != index) {
								exampleSb.append(exampleSeparator);
							}
							exampleSb.append(getTagValue(lines[index]));
							index++;
						} else {
							break;
						}
					}
					if (exampleSb.length() > 0) {
						if (!CcStudentUtils.isCjkPunctuation(exampleSb.substring(exampleSb.length() - 1))) {
							exampleSb.append(exampleTerminator);
						}
					}
					sb.append(formatByTag(WordFormat.wffWorderSentence_CC, exampleSb.toString()));
				}
			}
		}
		return sb.toString();
	}

	private boolean hasHztPicture(String key) {
		return false;
	}

	/**
	 * Every "50" in the template text becomes 50 times scale, written as a float. A scale of 0.75
	 * gives "37.5", and a scale of 2.0 gives "100.0".
	 */
	private String applyScale(String source) {
		String s = source;
		s = s.replaceAll("50", String.valueOf(50 * scale));
		return s;
	}

	// wraps every "($...)" part in a styled span
	private String formatBracketMarks(String content) {
		// The lazy group ends each match at the first ")" after "($". The inner text is stripped
		// of the marks, converted and escaped, then wrapped in a styled span; text between matches
		// is copied as is. Example: "a($b)c" becomes "a", the span around "b", then "c".
		String s = null;
		String pattern1 = "\\(\\$(.+?)\\)";
		Pattern p = Pattern.compile(pattern1);
		Matcher m = p.matcher(content);
		StringBuilder sb = new StringBuilder();
		int len = 0;
		while (m.find()) {
			String tmp = m.group();
			tmp = tmp.replaceAll("\\(\\$", "").replaceAll("\\$\\)", "");
			tmp = escapeAngle(tmp);
			tmp = "<span class=\"font8\"><font color=\"#003399\">" + tmp + "</font></span>";
			sb.append(content.substring(len, m.start()));
			sb.append(tmp);
			len = m.end();
		}
		sb.append(content.substring(len));
		s = sb.toString();
		return s;
	}

	/**
	 * Applies the radical, stroke and stroke-order labels in that order. Each call links words
	 * after the first occurrence of its label only.
	 */
	private String formatRadical(String source) {
		String s = source;
		s = linkifyWord(s, radicalTag);
		s = linkifyWord(s, strokeTag);
		s = linkifyWord(s, strokeCountTag);
		return s;
	}

	/**
	 * Uses the XBXS radical template when CcStudentUtils.isChineseChar accepts the content, and
	 * the plain radical template otherwise.
	 */
	private String formatBushou(String content) {
		String s = null;
		if (CcStudentUtils.isChineseChar(content)) {
			s = formatByTag(WordFormat.wffBuShou_XBXS_CC, content);
		} else {
			s = formatByTag(WordFormat.wffBuShou_CC, content);
		}
		return s;
	}

	private String formatBihua(String content) {
		return wrapContent(WordFormat.wffBiHua_CC, content);
	}

	/**
	 * Styles any "($...)" parts first, then wraps the result in the word-type template.
	 */
	private String formatClx(String content) {
		String s = formatBracketMarks(content);
		s = wrapContent(WordFormat.wffCiLeiXing_CC, s);
		return s;
	}

	/**
	 * Keys are compared exactly, with case. Any key not listed maps to wffNone_CC, which has no
	 * case in formatBody's switch, so such lines are dropped.
	 */
	private WordFormat parseTagCode(String tagcode) {
		return "j".equals(tagcode) ? WordFormat.wffWord_CC
				: "y".equals(tagcode) ? WordFormat.wffPhonetic_CC
						: "s".equals(tagcode) ? WordFormat.wffWordMean_CC
								: "l".equals(tagcode) ? WordFormat.wffSentence_CC
										: "fy".equals(tagcode) ? WordFormat.wffAntonym_CC
												: "ty".equals(tagcode) ? WordFormat.wffThesaurus_CC
														: "dp".equals(tagcode) ? WordFormat.wffDP_CC
																: "bx".equals(tagcode) ? WordFormat.wffBX_CC
																		: "ck".equals(tagcode) ? WordFormat.wffCK_CC
																				: "gc".equals(tagcode) ? WordFormat.wffGC_CC
																						: "bk".equals(tagcode) ? WordFormat.wffBK_CC
																								: "fygl".equals(tagcode) ? WordFormat.wffFYGL_CC
																										: "tygl".equals(tagcode) ? WordFormat.wffTYGL_CC
																												: "tpy".equals(tagcode) ? WordFormat.wffTYZ_CC
																														: "jc".equals(tagcode) ? WordFormat.wffIdiomWord_CC
																																: "c".equals(tagcode) ? WordFormat.wffWordType_CC
																																		: "lr".equals(tagcode) ? WordFormat.wffLiRu_CC
																																				: "p".equals(tagcode) ? WordFormat.wffWorder_CC
																																						: "py".equals(tagcode) ? WordFormat.wffWorderPhonetic_CC
																																								: "pc".equals(tagcode) ? WordFormat.wffWorderType_CC
																																										: "ps".equals(tagcode) ? WordFormat.wffWorderMean_CC
																																												: "pl".equals(tagcode) ? WordFormat.wffWorderSentence_CC
																																														: "sp".equals(tagcode) ? WordFormat.wffExWorder_CC
																																																: "ft".equals(tagcode) ? WordFormat.wffPicture_CC
																																																		: "ly".equals(tagcode) ? WordFormat.wffSentencePhonetic_CC
																																																				: "hy".equals(tagcode) ? WordFormat.wffLiRuSpeakerPhonetic_CC
																																																						: "+".equals(tagcode) ? WordFormat.wffNewLine_CC
																																																								: "".equals(tagcode) ? WordFormat.wffWord_XBXS_CC
																																																										: "bs".equals(tagcode) ? WordFormat.wffBuShou_CC
																																																												: "bh".equals(tagcode) ? WordFormat.wffBiHua_CC
																																																														: "zxgc".equals(tagcode) ? WordFormat.wffZhengXu_CC
																																																																: "nxgc".equals(tagcode) ? WordFormat.wffNiXu_CC
																																																																		: "zy".equals(tagcode) ? WordFormat.wffZhuYi_CC
																																																																				: "byb".equals(tagcode) ? WordFormat.wffBiYiBi_CC
																																																																						: "gl".equals(tagcode) ? WordFormat.wffGuanLian_CC
																																																																								: "xjz".equals(tagcode) ? WordFormat.wffXingJinZi_CC
																																																																										: "clx".equals(tagcode) ? WordFormat.wffCiLeiXing_CC
																																																																												: "yjz".equals(tagcode) ? WordFormat.wffYingJinZi_CC
																																																																														: "dyzbx".equals(tagcode) ? WordFormat.wffDYZBX_CC
																																																																																: "".equals(tagcode) ? WordFormat.wffBuShou_XBXS_CC
																																																																																		: "gt".equals(tagcode) ? WordFormat.wffGoto_CC
																																																																																				: "jf".equals(tagcode) ? WordFormat.wffWord_Big5_CC
																																																																																						: "lc".equals(tagcode) ? WordFormat.wffLocal_CC
																																																																																								: "ym".equals(tagcode) ? WordFormat.wffYiMing_CC
																																																																																										: "kb".equals(tagcode) ? WordFormat.wffKB_WINDOW_CC
																																																																																												: WordFormat.wffNone_CC;
	}

	/**
	 * Public entry point. It returns "" for empty content or when no templates are loaded. Lines
	 * that do not split into exactly two non-empty fields are skipped, as are several recognised
	 * keys that produce no output.
	 */
	public String formatBody(String wordName, String content, boolean isPlainText) {
		String result = "";
		if (TextUtils.isEmpty(content)) {
			return result;
		}
		if (entryMap == null || entryMap.isEmpty()) {
			return result;
		}
		String[] lines = content.split("\n");
		if (lines != null) {
			// These flags only ever change from false to true during one call. An "s" section that
			// follows an "sp" section with several meanings inherits that result instead of
			// counting again.
			boolean hasMoreThanOneMeanForS = false;
			boolean hasMoreThanOneMeanForSP = false;
			int n = lines.length;
			String body = "";
			if (n > 0) {
				for (int i = 0; i < n; i++) {
					String[] wordArray = lines[i].split("\t");
					if (wordArray != null && wordArray.length == 2 && !TextUtils.isEmpty(wordArray[0]) && !TextUtils.isEmpty(wordArray[1])) {
						String key = wordArray[0];
						String values = wordArray[1];
						WordFormat wf = parseTagCode(key);
						switch (wf) {
						case wffWord_CC: {
							// A "j" line followed by a valid "y" line consumes that line as the
							// word's phonetic. tmp[1] exists because matchesTagPair has already
							// confirmed two fields.
							if (i + 1 < n && !TextUtils.isEmpty(lines[i + 1])) {
								String[] tmp = lines[i + 1].split("\t");
								if (matchesTagPair("y", lines[i + 1])) {
									i++;
									String phonetic = tmp[1];
									body += buildWordBlock(values, phonetic, isPlainText);
									body += wrapWithTemplate("body_head", null);
									break;
								}
							}
							body += buildWordBlock(values, "", isPlainText);
							body += wrapWithTemplate("body_head", null);
						}
							break;
						case wffPhonetic_CC:
							body += wrapContent(WordFormat.wffPhonetic_CC, values);
							break;
						case wffWordMean_CC: {
							// The meaning run absorbs every following "s", "lr" and "l" line.
							int index = i;
							while (index + 1 < n) {
								String tagKey = getTagKey(lines[index + 1]);
								if ("s".equals(tagKey) || "lr".equals(tagKey) || "l".equals(tagKey)) {
									index++;
								} else {
									break;
								}
							}
							if (!hasMoreThanOneMeanForS) {
								if (!hasMoreThanOneMeanForSP) {
									hasMoreThanOneMeanForS = hasMultipleMeanings(lines, i, n - 1);
								} else {
									hasMoreThanOneMeanForS = hasMoreThanOneMeanForSP;
								}
							}
							// Arguments are evaluated left to right, so the old i is passed as
							// start before i is set to the run's end. The loop's increment then
							// continues after the run.
							String meanEntries = buildMeanings(lines, i, (i = index), hasMoreThanOneMeanForS);
							body += meanEntries;
						}
							break;
						// These keys are recognised but add nothing; each such line is passed over
						// on its own.
						case wffSentence_CC:
						case wffAntonym_CC:
						case wffThesaurus_CC:
						case wffDP_CC:
							break;
						case wffBX_CC: {
							// Like the other single-key sections, this run covers only consecutive
							// lines carrying the same key.
							int endIndex = lastIndexOfTag(i, n, lines, "bx");
							String phraseBlock = wrapRange(lines, i, (i = endIndex), WordFormat.wffBX_CC, "wffBX_header", "wffBX_tail");
							body += phraseBlock;
						}
							break;
						case wffCK_CC:
						case wffGC_CC:
						case wffBK_CC:
							break;
						case wffFYGL_CC:
						case wffTYGL_CC:
						case wffTYZ_CC:
						case wffIdiomWord_CC:
							break;
						case wffWordType_CC:
							break;
						case wffLiRu_CC: {
							int endIndex = lastIndexOfTag(i, n, lines, "lr");
							body += buildExample(lines, i, (i = endIndex), false);
							break;
						}
						case wffWorder_CC: {
							// A "p" run covers "p", "py", "ps", "pl", "clx" and "ft" lines, so
							// several "p" entries in a row share one block.
							int index = i;
							while (index + 1 < n) {
								String tagKey = getTagKey(lines[index + 1]);
								if ("p".equals(tagKey) || "py".equals(tagKey) || "ps".equals(tagKey) || "pl".equals(tagKey) || "clx".equals(tagKey)
										|| "ft".equals(tagKey)) {
									index++;
								} else {
									break;
								}
							}
							String entryBlocks = buildWorderEntries(lines, i, (i = index));
							body += entryBlocks;
						}
							break;
						case wffWorderPhonetic_CC:
						case wffWorderType_CC:
						case wffWorderMean_CC:
						case wffWorderSentence_CC:
							break;
						case wffExWorder_CC: {
							int index = i;
							while (index + 1 < n) {
								String tagKey = getTagKey(lines[index + 1]);
								if ("sp".equals(tagKey) || "py".equals(tagKey) || "ps".equals(tagKey) || "pl".equals(tagKey) || "clx".equals(tagKey)) {
									index++;
								} else {
									break;
								}
							}
							// Once set, the flag stays true for later "sp" and "s" sections in the
							// same call.
							if (!hasMoreThanOneMeanForSP) {
								hasMoreThanOneMeanForSP = hasMultipleMeanings(lines, i, n - 1);
							}
							String entryBlock = buildWorderBlock(lines, i, (i = index), hasMoreThanOneMeanForSP);
							body += entryBlock;
						}
							break;
						case wffPicture_CC: {
							int endIndex = lastIndexOfTag(i, n, lines, "ft");
							String picBlock = buildPictures(lines, i, (i = endIndex));
							body += picBlock;
						}
							break;
						case wffSentencePhonetic_CC:
						case wffLiRuSpeakerPhonetic_CC:
						case wffNewLine_CC:
							break;
						case wffBuShou_CC:
							body += formatBushou(values);
							break;
						case wffBiHua_CC:
							body += formatBihua(values);
							break;
						case wffZhengXu_CC: {
							int endIndex = lastIndexOfTag(i, n, lines, "zxgc");
							String vs = wrapRange(lines, i, (i = endIndex), WordFormat.wffZhengXu_CC, "zxgl_head", "zxgl_tail");
							body += vs;
						}
							break;
						case wffNiXu_CC: {
							int endIndex = lastIndexOfTag(i, n, lines, "nxgc");
							String vs = wrapRange(lines, i, (i = endIndex), WordFormat.wffNiXu_CC, "nxgl_head", "nxgl_tail");
							body += vs;
						}
							break;
						case wffZhuYi_CC: {
							int endIndex = lastIndexOfTag(i, n, lines, "zy");
							String vs = wrapRange(lines, i, (i = endIndex), WordFormat.wffZhuYi_CC, "wffZhuYi_header", "wffZhuYi_tail");
							body += vs;
						}
							break;
						case wffBiYiBi_CC:
						case wffGuanLian_CC:
							break;
						case wffXingJinZi_CC: {
							int endIndex = lastIndexOfTag(i, n, lines, "xjz");
							String phraseBlock = wrapRange(lines, i, (i = endIndex), WordFormat.wffXingJinZi_CC, "wffXingJinZi_header",
									"wffXingJinZi_tail");
							body += phraseBlock;
						}
							break;
						case wffCiLeiXing_CC:
							body += formatClx(values);
							break;
						case wffYingJinZi_CC: {
							int endIndex = lastIndexOfTag(i, n, lines, "yjz");
							String phraseBlock = wrapRange(lines, i, (i = endIndex), WordFormat.wffYingJinZi_CC, "wffYingJinZi_header",
									"wffYingJinZi_tail");
							body += phraseBlock;
						}
							break;
						case wffDYZBX_CC: {
							int endIndex = lastIndexOfTag(i, n, lines, "dyzbx");
							String phraseBlock = wrapRange(lines, i, (i = endIndex), WordFormat.wffDYZBX_CC, "wffDYZBX_header", "wffDYZBX_tail");
							body += phraseBlock;
						}
							break;
						case wffGoto_CC:
						case wffWord_Big5_CC:
						case wffLocal_CC:
						case wffYiMing_CC:
						case wffKB_WINDOW_CC:
							break;
						}
					}
				}
				// The tail template closes the body after every section has been appended.
				result = body;
				result += wrapWithTemplate("body_tail", null);
			}
		}
		return result;
	}

	/**
	 * Returns the index of the last line in the unbroken run after index whose key equals tag,
	 * stopping before steps. For example, with keys "bx", "bx", "s" at 3, 4 and 5, a call from 3
	 * returns 4. If the next line differs, index itself is returned.
	 */
	private int lastIndexOfTag(int index, int steps, String[] lines, String tag) {
		int endIndex = index;
		while (endIndex + 1 < steps) {
			if (matchesTagPair(tag, lines[endIndex + 1])) {
				endIndex++;
			} else {
				break;
			}
		}
		return endIndex;
	}

	/**
	 * Must run before formatBody. It stores the context, sets scale on screens that are not large,
	 * reads the marker strings, and rebuilds the template map from the stream. The stream is read
	 * with the platform default charset.
	 */
	public void loadData(Context context, InputStream in) {
		appContext = context;
		if (!CcStudentUtils.isLargeScreen(context)) {
			// getDimension returns the resource's size in pixels, and that number becomes the
			// multiplier used by applyScale.
			scale = appContext.getResources().getDimension(R.dimen.panel_interval);
		}
		radicalTag = appContext.getString(R.string.tag_bs);
		strokeTag = appContext.getString(R.string.tag_bh);
		strokeCountTag = appContext.getString(R.string.tag_zxgc);
		splitDelimiter = appContext.getString(R.string.delimiter);
		prefixMarker = appContext.getString(R.string.prefix_marker);
		endMarker = appContext.getString(R.string.end_marker);
		altEndMarker = appContext.getString(R.string.alt_end_marker);
		exampleSeparator = appContext.getString(R.string.example_separator);
		exampleTerminator = appContext.getString(R.string.example_terminator);
		if (meanPrefixes == null) {
			meanPrefixes = appContext.getResources().getStringArray(R.array.mean_array);
			if (meanPrefixes != null) {
				meanCount = meanPrefixes.length;
			}
		}
		// The map object is reused, so any earlier templates are removed before parsing starts.
		if (entryMap == null) {
			entryMap = new LinkedHashMap<String, ItemData>();
		} else {
			if (!entryMap.isEmpty()) {
				entryMap.clear();
			}
		}
		if (in != null) {
			try {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
				String bLineText = bufferedReader.readLine();
				// the first character of the data is skipped
				String key = bLineText.substring(1);
				bLineText = "";
				// blocks are separated by empty lines: key, head template, tail template
				while (key != null) {
					// Gathers non-empty lines into one block. An empty line or the end of the
					// stream ends the block.
					while (key != null && key.length() > 0) {
						bLineText += key;
						bLineText += "\n";
						key = bufferedReader.readLine();
					}
					if (!TextUtils.isEmpty(bLineText)) {
						String[] lines = bLineText.split("\n");
						if (lines != null) {
							int n = lines.length;
							if (n >= 1) {
								// The first line of a block is the key, the second the head and
								// the third the tail; any further lines are ignored. Missing lines
								// leave the fields as ItemData(this) set them.
								key = lines[0];
								ItemData template = new ItemData(this);
								if (n >= 2) {
									template.title = lines[1];
									if (n >= 3) {
										template.subtitle = lines[2];
									}
								}
								if (!TextUtils.isEmpty(key)) {
									// A repeated key replaces the earlier template, but
									// LinkedHashMap keeps the key's first insertion position.
									entryMap.put(key, template);
								}
							}
						}
					}
					bLineText = "";
					// Reads the line after the block separator. Blank lines in a row just produce
					// empty blocks that are skipped, and null at the end of the stream ends the
					// loop.
					key = bufferedReader.readLine();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
