/*
 * Turns a dictionary entry into display text. The entry is split into lines of the form key, tab,
 * value, and each key is mapped to a WordFormat by parseType. Values for the headword, phonetic,
 * meanings, radical, stroke count and word type are appended with their own separators. Pinyin is
 * converted through PinyinConverter, both for phonetic lines and for ($...) spans inside meanings.
 * Each call rereads the shared hint string from resources before it builds the result.
 */
package com.dorlavio.dict.ccstudent;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentFormatter {

    /**
     * Static and rewritten at the start of every formatContent call; only the radical branch reads
     * it.
     */
    private static String hint;
    
	public static String formatContent(Context context, String content) {
        hint = context.getString(R.string.string_look_up_following_radical);
        StringBuilder sb = new StringBuilder();
        String[] lines = content.split("\n");
        
        if (lines == null) {
            return "";
        }
        int len = lines.length;
        if (len <= 0) {
            return "";
        }
        
        for (int i=0,note=1; i<len; i++) {
            String[] elements = lines[i].split("\t");
            // Lines without exactly one tab, or with an empty key or value, are dropped silently;
            // "s\tmeaning" passes, while "s" or "s\ta\tb" do not.
            if (elements == null || elements.length!=2 || TextUtils.isEmpty(elements[0]) || 
                    TextUtils.isEmpty(elements[1])) {
                continue;
            }
            String key = elements[0];
            String value = elements[1];
            WordFormat type = parseType(key);
            
            switch (type) {
                // Example: "y\thao3" appends a newline, then "($$$", the tone-marked form of hao3,
                // and ")".
                case wffPhonetic_CC:
                    sb.append('\n');
                    sb.append("($$$");
                    sb.append(convertSymbols(value)).append(')');
                    break;
                case wffWord_CC:
                    sb.append(value);
                    break;
                case wffWordMean_CC:
                    sb.append('\n');
                    // With two "s" lines the output reads "\n1  first\n2  second", each value
                    // passed through wrapNotes.
                    sb.append(note++).append("  ");
                    sb.append(wrapNotes(value));
                    break;
                case wffBuShou_CC:
                    sb.append('\n');
                    sb.append(value).append(hint);
                    break;
                case wffBiHua_CC:
                    // The stroke count has no newline, so it follows the radical line on the same
                    // row.
                    sb.append("  "+value);
                    break;
                case wffCiLeiXing_CC:   // 字的词类型
                    sb.append('\n');
                    sb.append(wrapNotes(value));
                    break;
                // Every other recognised type, and wffNone_CC, adds nothing to the output.
                default:
                    break;
            }
        }
        
        return sb.toString();
    }
	
    public static String convertSymbols(String content) {
        return PinyinConverter.toToneMarks(content);
    }

    /**
     * 将内容中 ($...) 形式的注音转换后以 ($$$...) 形式输出
     * @param content   要格式化显示的原始内容
     */
    private static String wrapNotes(String content) {
        // The non-greedy group stops at the first ")" after "($", so two spans on one line are
        // matched separately.
        Pattern pattern = Pattern.compile("\\(\\$(.+?)\\)");
        Matcher matcher = pattern.matcher(content);
        StringBuilder sb = new StringBuilder();
        String rep = null;
        int start = 0;
        
        while (matcher.find()) {
            rep = matcher.group();
            // Strips the leading "($" and any "$)". A match written ($hao3$) yields hao3, which is
            // then rewritten as ($$$ + tone marks + ).
            rep = rep.replaceAll("\\(\\$", "").replaceAll("\\$\\)", "");
            rep = "($$$" + convertSymbols(rep) + ")";
            // Text between matches is copied unchanged, and the tail after the last match is added
            // after the loop; with no match the input is returned as is.
            sb.append(content.substring(start, matcher.start())).append(rep);
            start = matcher.end();
        }
        sb.append(content.substring(start));
        
        return sb.toString();
    }
    
    // 解析词条内容的类型标记
    private static WordFormat parseType(String wordtype) {
        // Keys must match exactly and are case-sensitive, and the first equal key in this chain
        // wins. A key not listed falls through to wffNone_CC.
        if("j".equals(wordtype)) {
            return WordFormat.wffWord_CC;
        } else if("y".equals(wordtype)) {
            return WordFormat.wffPhonetic_CC;
        } else if("s".equals(wordtype)) {
            return WordFormat.wffWordMean_CC;
        } else if("l".equals(wordtype)) {
            return WordFormat.wffSentence_CC;
        } else if("fy".equals(wordtype)) {
            return WordFormat.wffAntonym_CC;
        } else if("ty".equals(wordtype)) {
            return WordFormat.wffThesaurus_CC;
        } else if("dp".equals(wordtype)) {
            return WordFormat.wffDP_CC;
        } else if("bx".equals(wordtype)) {
            return WordFormat.wffBX_CC;
        } else if("ck".equals(wordtype)) {
            return WordFormat.wffCK_CC;
        } else if("gc".equals(wordtype)) {
            return WordFormat.wffGC_CC;
        } else if("bk".equals(wordtype)) {
            return WordFormat.wffBK_CC;
        } else if("fygl".equals(wordtype)) {
            return WordFormat.wffFYGL_CC;
        } else if("tygl".equals(wordtype)) {
            return WordFormat.wffTYGL_CC;
        } else if("tpy".equals(wordtype)) {
            return WordFormat.wffTYZ_CC;
        } else if("jc".equals(wordtype)) {
            return WordFormat.wffIdiomWord_CC;
        } else if("c".equals(wordtype)) {
            return WordFormat.wffWordType_CC;
        } else if("lr".equals(wordtype)) {
            return WordFormat.wffLiRu_CC;
        } else if("p".equals(wordtype)) {
            return WordFormat.wffWorder_CC;
        } else if("py".equals(wordtype)) {
            return WordFormat.wffWorderPhonetic_CC;
        } else if("pc".equals(wordtype)) {
            return WordFormat.wffWorderType_CC;
        } else if("ps".equals(wordtype)) {
            return WordFormat.wffWorderMean_CC;
        } else if("pl".equals(wordtype)) {
            return WordFormat.wffWorderSentence_CC;
        } else if("sp".equals(wordtype)) {
            return WordFormat.wffExWorder_CC;
        } else if("ft".equals(wordtype)) {
            return WordFormat.wffPicture_CC;
        } else if("ly".equals(wordtype)) {
            return WordFormat.wffSentencePhonetic_CC;
        } else if("hy".equals(wordtype)) {
            return WordFormat.wffLiRuSpeakerPhonetic_CC;
        } else if("+".equals(wordtype)) {
            return WordFormat.wffNewLine_CC;
        } else if("".equals(wordtype)) {
            return WordFormat.wffWord_XBXS_CC;
        } else if("bs".equals(wordtype)) {
            return WordFormat.wffBuShou_CC;
        } else if("bh".equals(wordtype)) {
            return WordFormat.wffBiHua_CC;
        } else if("zxgc".equals(wordtype)) {
            return WordFormat.wffZhengXu_CC;
        } else if("nxgc".equals(wordtype)) {
            return WordFormat.wffNiXu_CC;
        } else if("zy".equals(wordtype)) {
            return WordFormat.wffZhuYi_CC;
        } else if("byb".equals(wordtype)) {
            return WordFormat.wffBiYiBi_CC;
        } else if("gl".equals(wordtype)) {
            return WordFormat.wffGuanLian_CC;
        } else if("xjz".equals(wordtype)) {
            return WordFormat.wffXingJinZi_CC;
        } else if("clx".equals(wordtype)) {
            return WordFormat.wffCiLeiXing_CC;
        } else if("yjz".equals(wordtype)) {
            return WordFormat.wffYingJinZi_CC;
        } else if ("dyzbx".equals(wordtype)) {
            return WordFormat.wffDYZBX_CC;
        } else if ("".equals(wordtype)) {
            return WordFormat.wffBuShou_XBXS_CC;
        } else if ("gt".equals(wordtype)) {
            return WordFormat.wffGoto_CC;
        } else if ("jf".equals(wordtype)) {
            return WordFormat.wffWord_Big5_CC;
        } else if ("lc".equals(wordtype)) {
            return WordFormat.wffLocal_CC;
        } else if ("ym".equals(wordtype)) {
            return WordFormat.wffYiMing_CC;
        } else if ("kb".equals(wordtype)) {
           return WordFormat.wffKB_WINDOW_CC; 
        }
        
        return WordFormat.wffNone_CC;
    }
}
