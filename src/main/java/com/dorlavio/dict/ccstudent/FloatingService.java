/*
 * Shows a floating, non-focusable overlay window that explains one word. onStart reads the word,
 * anchor point, gravity and text colour from the intent extras. buildOverlay then looks the word
 * up in the read-only SQLite dictionary and lays out a PinyinTextView for the first match, one
 * clickable tag per further match and a copy button. It adds the layout to the WindowManager at a
 * position clamped to the screen. selectWord swaps the shown entry with a clicked tag's entry;
 * each start removes the previous overlay first, and onDestroy removes the last one.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FloatingService extends Service {
	
	/**
	 * Defaults only: buildOverlay replaces marginEnd, lineWidth and textSize with dimension
	 * resources before use, and being static the replaced values carry over to later service
	 * instances.
	 */
	private static int lineWidth = 24;
	private static float textSize = 16;
	private static int minLines = 4;
	private static int maxLines = 8;
	private static int marginStart = 0;
	private static int marginEnd = 6;

	private boolean isSmallScreen = false;
	private WindowManager windowManager = null;
	private LayoutParams windowParams = null;
	private DraggableLayout rootLayout = null;
	private int posX;
	private int posY;
	private int maxBoxWidth;
	private int gravity;
	private int anchorX;
	private int anchorY;
	private int textColor;
	private int fontStyle;
	String floatingWord;
	private String meaning;
	private String pinyin;
	private final Rect wordBounds = new Rect();
	private PinyinTextView pinyinView;
	/**
	 * Dictionary rows for the current word with duplicates removed; index 0 is shown in the text
	 * view, indices 1 and up become tags.
	 */
	private ArrayList<ItemKey> entries;
	DisplayMetrics displayMetrics = new DisplayMetrics();
	Paint measurePaint = new Paint();
	final Handler updateHandler = new FloatingHandler(this);

	private View.OnClickListener wordClickListener = new TagClickListener(this);

	private void buildOverlay() {
		Context context = getApplicationContext();

		// Must run first: it sets meaning, pinyin and entries, which the text view and the tags
		// read below.
		loadWordData();
		
		marginEnd = context.getResources().getDimensionPixelSize(R.dimen.floating_margin_end);
		lineWidth = context.getResources().getDimensionPixelSize(R.dimen.floating_line_width);
		textSize = context.getResources().getDimensionPixelSize(R.dimen.floating_text_size);
		int wordWidth = context.getResources().getDimensionPixelSize(R.dimen.floating_word_width);
		int wordHeight = context.getResources().getDimensionPixelSize(R.dimen.floating_word_height);
		

		rootLayout = new DraggableLayout(context, updateHandler);
		pinyinView = new PinyinTextView(context);
		Typeface tpPinyin = Typeface.createFromAsset(getAssets(), "fonts/HansPhonic80_xbxszd.ttf");
		pinyinView.setPinYinTypeface(tpPinyin);
		Typeface tpMeanCN = Typeface.createFromAsset(getAssets(), "fonts/xbxs_kai.ttf");
		Typeface tpMeanFreq = Typeface.createFromAsset(getAssets(), "fonts/FZKTK.TTF");
		pinyinView.setTypefaces(tpMeanCN, tpMeanFreq);
		pinyinView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		pinyinView.setId(R.id.floating);
		pinyinView.setBackgroundResource(R.drawable.floating_content_bg);
		// Fixed at maxBoxWidth, the same width computePosition and measureHeight assume for the
		// box.
		RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(
				maxBoxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

		pinyinView.setLineSpacing(0, 1.2f);
		pinyinView.setMinLines(minLines);
		pinyinView.setMaxLines(maxLines);
		rootLayout.addView(pinyinView, paramsText);
		
		if (entries != null) {
			int count = entries.size();
			if (count > 1) {
				int rightViewId = 0;
				// 跳过第一项，其余每项生成一个标签，从右向左排列
				for (int i = count - 1; i >= 1; i--) {
					ItemKey entry = entries.get(i);
					if (entry == null) {
						continue;
					}

					TextView tagButton = new TextView(context);
					tagButton.setBackgroundResource(R.drawable.floating_tag_bg);
					tagButton.setText(ContentFormatter.convertSymbols(entry.key));
					tagButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					tagButton.setTypeface(tpPinyin);
					tagButton.setGravity(Gravity.CENTER);
					
					RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					if (rightViewId == 0) {
						tagParams.addRule(RelativeLayout.ALIGN_RIGHT, pinyinView.getId());
						tagParams.addRule(RelativeLayout.ALIGN_TOP, pinyinView.getId());
						tagParams.setMargins(0, pinyinView.getPaddingTop()/2, pinyinView.getPaddingRight()/2, 0);
					} else {
						tagParams.addRule(RelativeLayout.ALIGN_TOP, rightViewId);
						tagParams.addRule(RelativeLayout.LEFT_OF, rightViewId);
					}
					rightViewId = 5000 + i;
					tagButton.setId(rightViewId);
					// The tag holds the entry key that selectWord compares against and finds again
					// through the 5000 + i id.
					tagButton.setTag(entry.key);
					tagButton.setOnClickListener(wordClickListener);
					rootLayout.addView(tagButton, tagParams);
				}
			}
		}
		
		Button btnCopy = new Button(context);
		btnCopy.setId(R.id.floating_copy);
		btnCopy.setBackgroundResource(R.drawable.floating_copy_bg);
		btnCopy.setOnClickListener(new ClipboardClickListener(this));
		RelativeLayout.LayoutParams paramsCopy = new RelativeLayout.LayoutParams(
				wordWidth, wordHeight);
		// Pins the copy button to the text view's bottom-right corner, inset by marginEnd.
		paramsCopy.addRule(RelativeLayout.ALIGN_RIGHT, pinyinView.getId());
		paramsCopy.addRule(RelativeLayout.ALIGN_BOTTOM, pinyinView.getId());
		paramsCopy.setMargins(marginStart, marginStart, marginEnd, marginEnd);
		rootLayout.addView(btnCopy, paramsCopy);

		rootLayout.setGravity(Gravity.LEFT);
		pinyinView.setTextWithPinyin(meaning, 0, 1, lineWidth, true);
		pinyinView.setTextColor(textColor);
		rootLayout.setContent(floatingWord, fontStyle);

		windowManager = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
		windowParams = ((StudentDictApplication)getApplication()).getLayoutParams();
		// TYPE_PHONE puts the window above other apps and FLAG_NOT_FOCUSABLE leaves key input with
		// the app underneath; the OR keeps whatever flags the shared params already had.
		windowParams.type = LayoutParams.TYPE_PHONE;
		windowParams.flags = windowParams.flags | LayoutParams.FLAG_NOT_FOCUSABLE;
		windowParams.format = PixelFormat.RGBA_8888;// 背景透明
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		// The height estimate must exist before positioning so vertical gravity and clamping can
		// use it; the width is taken as maxBoxWidth.
		computePosition(measureHeight(meaning));
		windowParams.x = posX;
		windowParams.y = posY;

		windowParams.width = LayoutParams.WRAP_CONTENT;
		windowParams.height = LayoutParams.WRAP_CONTENT;

		// 显示该view
		windowManager.addView(rootLayout, windowParams);
	}

	private void computePosition(int textHeight) {
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		// The low four bits hold horizontal gravity and bits 4–7 vertical gravity, matching
		// Gravity's LEFT 0x03, RIGHT 0x05, CENTER_HORIZONTAL 0x01, TOP 0x30, BOTTOM 0x50 and
		// CENTER_VERTICAL 0x10.
		int horzGravity = gravity & 0xf;

		if (gravity == Gravity.CENTER || horzGravity == Gravity.CENTER_HORIZONTAL) {
			// 横向居中
			posX = anchorX - maxBoxWidth/2;

		} else if (horzGravity == Gravity.RIGHT) {
			// 靠右
			posX = anchorX - maxBoxWidth;
		} else {
			posX = anchorX;
		}
		// Keeps the box on screen, e.g. screen width 720, box 400, centred on anchorX 600 gives
		// 400, and 400 + 400 ≥ 720 moves it to 320; centred on anchorX 100 gives -100, clamped to
		// 0.
		if (posX < 0) {
			posX = 0;
		} else if (posX + maxBoxWidth >= screenWidth) {
			posX = screenWidth - maxBoxWidth;
		}

		int vertGravity = gravity & 0xf0;
		if (gravity == Gravity.CENTER || vertGravity == Gravity.CENTER_VERTICAL) {
			// 纵向居中
			posY = anchorY - textHeight/2;
		} else if (vertGravity == Gravity.BOTTOM) {
			// 靠下
			posY = anchorY - textHeight;
		} else {
			posY = anchorY;
		}
		// Same clamp vertically, with textHeight from measureHeight as the box height.
		if (posY < 0) {
			posY = 0;
		} else if (posY + textHeight >= screenHeight) {
			posY = screenHeight - textHeight;
		}
	}

	void selectWord(String selected) {
		// Empty input, no entries or only one entry means there are no tags, so nothing changes.
		if (TextUtils.isEmpty(selected) || entries == null) {
			return;
		}

		int count = entries.size();
		if (count <= 1) {
			return;
		}

		for (int i = count - 1; i >= 1; i--) {
			TextView tagView = (TextView)rootLayout.findViewById(5000 + i);
			if (tagView != null && selected.equals(tagView.getTag())) {
				// Order matters: pinyin still holds the shown key here, so the tag takes over the
				// displayed entry before the loop below makes the clicked one current; e.g. shown
				// a, tag b, clicking b leaves the tag showing a and the text view showing b's
				// title.
				tagView.setTag(pinyin);
				tagView.setText(ContentFormatter.convertSymbols(pinyin));
				for (ItemKey entry : entries) {
					if (selected.equals(entry.key)) {
						meaning = entry.title;
						pinyin = selected;
						pinyinView.setTextWithPinyin(meaning, 0, 1, lineWidth, true);
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * 去除尾部的可能的标点符号
	 */
	private String stripTrailingPunctuation(String word) {
		int len = word.length();
		if (len <= 1) {
			return word;
		}
		// Walks from the end and drops the last character while it encodes to a single byte and is
		// not an ASCII letter. It stops at a letter or a multi-byte character and never removes
		// the first character. E.g. "word,." becomes "word", "abc1" becomes "abc", and a trailing
		// full-width Chinese full stop, multi-byte in UTF-8, is kept.
		for (int i = len - 1; i > 0; i--) {
			String subStr = word.substring(i);
			byte[] b = subStr.getBytes();
			if (b.length != 1
					|| (b[0] >= 'a' && b[0] <= 'z')
					|| (b[0] >= 'A' && b[0] <= 'Z')) {
				return word;
			}
			word = word.substring(0, i);
		}
		return word;
	}
	
	private void loadWordData() {
		// Placeholder text, kept if the word is empty.
		meaning = getString(R.string.win_message);
		if (TextUtils.isEmpty(floatingWord)) {
			return;
		}
		
		// Any multi-byte character makes the byte count exceed the character count; then only the
		// first character is looked up, e.g. a two-character Chinese word shrinks to its first
		// character.
		if (floatingWord.length() < floatingWord.getBytes().length) {
			floatingWord = floatingWord.substring(0, 1);
		}
		floatingWord = stripTrailingPunctuation(floatingWord);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MainActivity.databasePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		final String sql = "select exp, y from table_word where j = ?";
		// The word is bound as a query parameter, so quotes or punctuation in it cannot change the
		// SQL.
		Cursor item = db.rawQuery(sql, new String[] { floatingWord });

		meaning = "";
		pinyin = "";
		// Cleared here so a word whose rows are all unusable shows empty text rather than the
		// placeholder.
		entries = new ArrayList<ItemKey>();

		if (item != null) {
			if (item.moveToFirst()) {
				do {
					String tag = item.getString(0);
					String py = item.getString(1);
					// Rows missing either the explanation or the pinyin are skipped, and repeats
					// are dropped through ItemKey.equals.
					if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(py)) {
						ItemKey entry = new ItemKey(this, ContentFormatter.formatContent(this, tag), py);
						if (!entries.contains(entry)) {
							entries.add(entry);
						}
					}
				} while (item.moveToNext());

				if (!entries.isEmpty()) {
					meaning = entries.get(0).title;
					pinyin = entries.get(0).key;
				}
			} else {
				// No rows: the word itself is shown above the placeholder message.
				meaning += floatingWord + "\n" + getString(R.string.win_message);
			}

		    item.close();
		}
		db.close();
	}

	/**
	 * Estimates overlay height by wrapping characters at maxBoxWidth; only the small or the big
	 * dimension is returned, the big one as soon as 5 lines are counted, and empty content gives
	 * the small one.
	 */
	private int measureHeight(String content) {
		int smallHeight = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.floating_height_min);
		int bigHeight = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.floating_height_max);
    	int height = smallHeight;
		int lines = 0;
		int wordWidth = 0;
		measurePaint.setTextSize(textSize);
		for (int i = 0, len = content.length(); i < len; i ++) {
			char singleWord = content.charAt(i);
			float[] widths = new float[1];
			measurePaint.getTextWidths(String.valueOf(singleWord), widths);
			if (singleWord == '\n') {
				lines++;
				wordWidth = 0;
			} else {
				wordWidth += (int) Math.ceil(widths[0]);
				if (wordWidth > maxBoxWidth) {
					lines++;
					wordWidth = 0;
					// Stepping back re-measures the overflowing character as the start of the new
					// line.
					i--;
				} else {
					// The last character closes a partly filled line, so e.g. "ab\ncd" counts 2
					// lines.
					if (i == len - 1) {
						lines++;
					}
				}
			}
			if (lines >= 5) {
				height = bigHeight;
				break;
			}
		}
		return height;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (rootLayout != null) {
			// Removes the overlay so the window does not outlive the service.
			windowManager.removeView(rootLayout);
			rootLayout.removeAllViews();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Cleared first so a start without extras leaves no overlay and no stale word.
		floatingWord = null;
		// 移除上一次显示的浮动窗口
		if (rootLayout != null) {
			windowManager.removeView(rootLayout);
		}
		rootLayout = null;
		posX = 0;
		posY = 0;

		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				CcStudentUtils.decryptAssetToFile(getAssets(), "cc_student_20150121.res", "cc_student_20150121.res");
				
				((WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
				// isSmallScreen is judged on the longer screen side before maxBoxWidth is
				// overwritten with the fixed floating width resource.
				maxBoxWidth = (displayMetrics.widthPixels > displayMetrics.heightPixels) ? displayMetrics.widthPixels : displayMetrics.heightPixels;
				isSmallScreen = maxBoxWidth <= 1000;
				maxBoxWidth = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.floating_width);
				
				
				floatingWord = bundle.getString("FloatingWord");
				anchorX = bundle.getInt("FloatingPosX", 0);
				anchorY = bundle.getInt("FloatingPosY", 0);
				// Without a gravity extra the box hangs down and to the right of the anchor point.
				gravity = bundle.getInt("FloatingGravity", Gravity.LEFT | Gravity.TOP);

				wordBounds.left = bundle.getInt("FloatingWordLeft", 0);
				wordBounds.right = bundle.getInt("FloatingWordRight", 0);
				wordBounds.top = bundle.getInt("FloatingWordTop", 0);
				wordBounds.bottom = bundle.getInt("FloatingWordBottom", 0);
				
				textColor = bundle.getInt("FloatingTextColor", Color.BLACK);

				buildOverlay();
			}
		}
	}

}
