/*
 * Builds a transparent bitmap the size of the graduation drawable, holding a scale labelled from
 * +n down to -n with a tick line beside each label. The scale is redrawn only when n changes.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.sz.easyway.blutoothlibrary.util.LogUtil;
import com.sz.easyway.ewaylink.R;

public class GraduationView {
	private static final int Y_TEXT_OFFSET = 12;
	private Context mContext;
	private static final String TAG = "GraduationView";
	private Bitmap graduation_bitmap;
	private int Height = 800;
	private int Width = 100;
	private int Line_width = Width / 2;
	private Canvas mCanvas;
	private Paint p, p_clear,textPain;

	public GraduationView(Context context) {
		mContext = context;
		graduation_bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.graduation);
		// The decoded drawable supplies only the size; draw() then replaces it with a blank bitmap
		// of that size.
		Width=graduation_bitmap.getWidth();
		Height=graduation_bitmap.getHeight();
		Line_width = Width * 3 / 4;
		LogUtil.d(TAG, "width:" + Width + " Height:" + Height);
		p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.argb(255, 216, 216, 216));

		p_clear = new Paint();
		p_clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		textPain=new Paint();
		textPain.setColor(Color.argb(255, 153, 153, 153));
		textPain.setStyle(Paint.Style.FILL);
		textPain.setFakeBoldText(true);
		textPain.setTextSize(20);
		draw();
	}

	private void draw() {
		graduation_bitmap=Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(graduation_bitmap);
	}

	private int last_value_max;

	public Bitmap getGraduation_bitmap(int max) {

		// The range is half of max, or 7 when max is 0 or less; a max of 1 gives 0, and the space
		// division below then divides by zero. For example, max 20 with Height 824 gives labels 10
		// to -10: 21 marks, 40 pixels apart.
		int value_max = max / 2;
		if (max <= 0) {
			value_max = 7;
		}
		LogUtil.e("getGraduation_bitmap max:" + max + " value_max:" + value_max);
		if (last_value_max == value_max) {
			return graduation_bitmap;
		}

		last_value_max = value_max;

		// Each rebuild makes a new bitmap, so bitmaps returned earlier keep their old scale.
		draw();
		mCanvas.drawColor(Color.TRANSPARENT);
		mCanvas.drawPaint(p_clear);
		int space = (Height-24) / (value_max + value_max);
		int starty = Y_TEXT_OFFSET;
		for (int i = value_max; i >= -value_max; i--) {
			mCanvas.drawText(i + "", 0, starty+Y_TEXT_OFFSET, textPain);
			mCanvas.drawLine(Line_width, starty, Width, starty, p);
			starty += space;
		}

		return graduation_bitmap;
	}

}
