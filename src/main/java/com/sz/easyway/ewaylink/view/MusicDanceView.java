/*
 * Draws an animated level meter: columns of stacked blocks whose count is random but scaled by the
 * current volume, coloured by height from a ten-step palette, with a fainter mirrored copy below a
 * baseline at two thirds of the view's height. onMeasure sizes the columns, onDraw draws every
 * column that fits, and setvolume feeds the volume. A Timer chain started by startTime posts a
 * redraw every 200 ms until stopTime cancels it.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sz.easyway.blutoothlibrary.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MusicDanceView extends View {
    /**
     * Static, so every instance shares them: they hold the last non-zero size measured by any
     * MusicDanceView and are reused when a measure pass reports 0 by 0.
     */
    public static int oldwidth, oldheight;
    int width, height, offset, danceWidth;
    Canvas canvas;
    Paint paint, paint1;
    /**
     * Declared before tops, whose initializer reads it; field initializers run in textual order,
     * so tops gets 39 slots, one for each column index 0 to 38 that drawRect visits.
     */
    private int VISUALIZER_HEIGHT_DIP = 40; // 频谱条数的基数
    private int MAS_VOLUME = 10; // 根据需求，有效音量是0－40
    // 如果需要固定动画频谱显示，就设置该变量为true，否则设置为false
    public boolean myswitch = false; // 根据需求决定是否显示动画频谱，true 显示--false 不显示(默认)
    public double volume = 0; // 用于接受传递过来的音量大小
    // 记录每个频谱块上次绘制时的高度
    int[] tops = new int[VISUALIZER_HEIGHT_DIP - 1];
    // 多种渐变的颜色
    String[] colors = {"#03FC6C", "#02FD27", "#1BFE01", "#80FD02", "#C5FE01", "#FCE903", "#FDA502", "#FD6602",
            "#FD3A02", "#FF1300"};


    public MusicDanceView(Context context) {
        super(context);
    }

    public MusicDanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * 函数： onMeasure 说明： 测量view的大小 参数：widthMeasureSpec heightMeasureSpec 返回：无
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: width 800 gives danceWidth 20 and offset 2, so the column pitch is 22; drawRect
        // then draws columns 0 to 35, since (i + 1) * 22 <= 800 holds only up to 36 columns.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        if (height == 0 && width == 0) {
            width = oldwidth;
            height = oldheight;
        } else {
            oldwidth = width;
            oldheight = height;
        }

        // 每个频谱最小块的偏移位置
        offset = (width / VISUALIZER_HEIGHT_DIP) / 10;
        // 每个频谱块的宽度
        danceWidth = width / VISUALIZER_HEIGHT_DIP;
    }

    /*
     * 函数： onDraw 说明： 开始绘制动画效果 参数：Canvas 返回：无
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint = new Paint();
        paint1 = new Paint();
        this.canvas = canvas;
        paint.setColor(Color.BLUE);
        paint1.setColor(Color.BLUE);
        drawRect();
    }

    /*
     * 函数： drawRect 说明： 画长方形矩阵块 参数：无 返回：无
     */
    private void drawRect() {
        for (int i = 0; i <= VISUALIZER_HEIGHT_DIP - 2; i++) {
            if (((i + 1) * (offset + danceWidth)) <= width) {
                drawItem(i);
            }
        }
    }

    /*
     * 函数：drawItem 说明：绘制指定的一条频谱 参数：k(第多少条) 返回：无
     */
    private void drawItem(int k) {
        // Blocks are danceWidth/2 tall with a gap of danceWidth/4. max is how many of these
        // pitches fit in two thirds of the height, and count is how many fit in r times that
        // height. With height 300 and danceWidth 20 the pitch is 15 and max is 13, and r = 0.5
        // gives count 6. r lies in [0, volume / MAS_VOLUME), so a volume above MAS_VOLUME lets
        // count exceed max.
        int start = k * (danceWidth + offset);
        double r = Math.random() * (volume / MAS_VOLUME);
        int nodeoffset = danceWidth / 4;
        int nodeheight = danceWidth / 2;
        int nodewidth = danceWidth;
        int max = 2 * height / (nodeheight + nodeoffset) / 3;
        int count = (int) (2 * height * r / 3) / (nodeheight + nodeoffset);
        if (volume <= 0 || !myswitch) {
            // 当没有声音，或者开关为false，只画一个固定颜色的块，没有渐变
            paint.setColor(Color.parseColor(colors[0]));
            canvas.drawRect(start, 2 * height / 3 - nodeheight, start + nodewidth, 2 * height / 3, paint);

            // 倒影
            paint1.setColor(Color.parseColor(colors[0]));
            paint1.setAlpha(140);
            canvas.drawRect(start, 2 * height / 3 - nodeheight + 30, start + nodewidth, 2 * height / 3 + 30, paint1);
        } else {
            // 有声音且开关为true时，按计算出的个数画矩阵块
            for (int i = 0; i < count; i++) {
                // percent picks one of ten colour bands in steps of 0.1. With max 13, block 6
                // gives about 0.46 and colors[4]; any block at or past 90% of max, including
                // blocks beyond max, gets colors[9].
                float percent = (float) i / max;
                if (percent < 0.1) {
                    paint.setColor(Color.parseColor(colors[0]));
                    paint1.setColor(Color.parseColor(colors[0]));
                } else if (percent < 0.2) {
                    paint.setColor(Color.parseColor(colors[1]));
                    paint1.setColor(Color.parseColor(colors[1]));
                } else if (percent < 0.3) {
                    paint.setColor(Color.parseColor(colors[2]));
                    paint1.setColor(Color.parseColor(colors[2]));
                } else if (percent < 0.4) {
                    paint.setColor(Color.parseColor(colors[3]));
                    paint1.setColor(Color.parseColor(colors[3]));
                } else if (percent < 0.5) {
                    paint.setColor(Color.parseColor(colors[4]));
                    paint1.setColor(Color.parseColor(colors[4]));
                } else if (percent < 0.6) {
                    paint.setColor(Color.parseColor(colors[5]));
                    paint1.setColor(Color.parseColor(colors[5]));
                } else if (percent < 0.7) {
                    paint.setColor(Color.parseColor(colors[6]));
                    paint1.setColor(Color.parseColor(colors[6]));
                } else if (percent < 0.8) {
                    paint.setColor(Color.parseColor(colors[7]));
                    paint1.setColor(Color.parseColor(colors[7]));
                } else if (percent < 0.9) {
                    paint.setColor(Color.parseColor(colors[8]));
                    paint1.setColor(Color.parseColor(colors[8]));
                } else {
                    paint.setColor(Color.parseColor(colors[9]));
                    paint1.setColor(Color.parseColor(colors[9]));
                }
                canvas.drawRect(start, 2 * height / 3 - (nodeheight + nodeoffset) * i - nodeheight, start + nodewidth,
                        2 * height / 3 - (nodeheight + nodeoffset) * i, paint);
                /*
                 * 画倒影
                 */
                int data = (height / 3 / (nodeheight + nodeoffset) - 2);
                // The reflection fades with depth: with height 300 and pitch 15, data is 100 / 15
                // - 2 = 4, so block i gets alpha 150 - 4i, drawn mirrored 30 pixels below the
                // baseline.
                paint1.setAlpha(150 - data * i);
                canvas.drawRect(start, (nodeheight + nodeoffset) * i - nodeheight + 2 * height / 3 + 30,
                        start + nodewidth, (nodeheight + nodeoffset) * i + 2 * height / 3 + 30, paint1);
            }

            // Keeps the highest count seen for column k, which then falls by one on each frame
            // whose count is lower.
            if (count >= tops[k]) {
                tops[k] = count;
            } else {
                tops[k]--;
            }
        }
    }

    /*
     * 函数：setvolume 说明：设置音量，开关关闭时启动定时器
     * 参数：double 返回：无
     */
    public void setvolume(double mvolume) {
        // The stored value is a quarter of the input, and any result strictly between 0 and 1 is
        // raised to 1, so 2 becomes 0.5 and then 1. Zero and negative values stay as they are and
        // draw the idle row.
        this.volume = mvolume / 4.0;
        if (volume < 1 && volume > 0) {
            volume = 1;
        }
        // A call made while the switch is off starts the redraws, unless they already run.
        if (this.myswitch == false) {
            startTime();
        }
    }

    /*
     * 函数：getVolume 说明：获取当前音量
     * 参数：无 返回：double
     */
    public double getVolume() {
        return this.volume;
    }

    /*
     * 函数：setSpectrumSwitch 说明：设置频谱开关 参数：boolean 返回：无 备注：当True时显示频谱动画
     * ，False或Default时为不显示频谱动画
     */
    public void setSpectrumSwitch(boolean mswitch) {
        LogUtil.e("====setSpectrumSwitch==" + mswitch);
        this.myswitch = mswitch;
        if (mswitch) {
            startTime();
        } else {
            stopTime();
        }
    }

    /*
     * 函数：getSpectrumSwitch 说明：获取频谱开关状态 参数：无 返回：boolean 备注：当True时显示频谱动画，
     * False或Default时为不显示频谱动画
     */
    public boolean getSpectrumSwitch() {
        return this.myswitch;
    }

    /*
     * 函数：setMAS_VOLUME 说明：设置最大音量，用于控制柱子的高度. 如果默认不合适，可根据情况设置
     * 参数：int 返回：无
     */
    public void setMAS_VOLUME(int data) {
        // Quartered to match setvolume; data below 4 leaves MAS_VOLUME at 0, and volume /
        // MAS_VOLUME in drawItem then becomes an infinite or NaN double.
        this.MAS_VOLUME = data / 4;
    }

    private Timer timer = null;
    private TimerTask timerTask = null;

    /*
     * 函数：startTime 说明：开始定时器。 参数： 返回：
     */
    public synchronized void startTime() {
        // One task waits at a time: while it does, the redraws already run.
        if (timerTask != null) {
            return;
        }
        // A cancelled Timer cannot schedule again, so stopTime drops it and a fresh one is created
        // here.
        if (null == timer) {

            timer = new Timer();
        }
        // Each task runs once after 200 ms: it clears timerTask, posts a redraw for 200 ms later
        // and schedules the next task. It locks the view, the same monitor that startTime and
        // stopTime use, so its check and clear cannot interleave with a stop.
        timerTask = new TimerTask() {

            @Override
            public void run() {
                synchronized (MusicDanceView.this) {
                    // A task that stopTime has ended while it was starting does not go on.
                    if (timerTask != this) {
                        return;
                    }
                    timerTask = null;
                    MusicDanceView.this.postInvalidateDelayed(200);
                    startTime();
                }
            }
        };
        timer.schedule(timerTask, 200);
    }

    /*
     * 函数：stopTime 说明：关闭定时器。 参数：none 返回：none
     */
    private synchronized void stopTime() {

        if (null != timer) {

            // cancel discards the waiting task and ends the timer thread.
            timer.cancel();
            timer = null;
        }
        timerTask = null;
    }

    /*
     * The timer's thread ends with the view, when its screen closes.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTime();
    }

}
