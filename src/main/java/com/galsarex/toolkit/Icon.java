/*
 * Draws one of four stroked line icons, chosen by the type string, with every coordinate written
 * on a fixed 24 by 24 grid that onDraw stretches to the view's current width and height. The
 * constructor fixes the stroke style once, and each draw rebuilds the one shared Path from
 * scratch.
 */
package com.galsarex.toolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 自绘线条图标，按 24 格坐标缩放到视图大小
 */
final class Icon extends View {

  private final String type;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();

  Icon(Context context, String type, int color) {
    super(context);
    this.type = type;
    paint.setColor(color);
    // The width is in grid units because it is drawn under the canvas scale, so on a 48 px square
    // view (scale 2) the stroke comes out about 3.3 px wide.
    paint.setStrokeWidth(1.65f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStyle(Paint.Style.STROKE);
    // 装饰图本身不向读屏播报
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.save();
    // The x and y scales differ on a non-square view; a 48 by 24 view gives 2 across and 1 down,
    // which squashes both the shapes and the stroke.
    canvas.scale(getWidth() / 24f, getHeight() / 24f);
    // The same Path object is reused on every draw, so without this reset the contours from
    // earlier frames would pile up and be drawn again.
    path.reset();
    // type must not be null, since equals is called on it directly.
    if (type.equals("chat")) { // 聊天：对话气泡，统一以 24 格坐标书写
      path.moveTo(5, 18f);
      path.cubicTo(1, 14f, 2, 4, 12f, 4);
      path.cubicTo(19, 4, 23, 8f, 21f, 14f);
      path.cubicTo(20, 18f, 15f, 20f, 9, 19f);
      path.lineTo(4, 21f);
      path.close();
      canvas.drawPath(path, paint);
      canvas.drawLine(8, 11f, 16, 11f, paint);
      canvas.drawLine(8, 14f, 14, 14f, paint);
    } else if (type.equals("people")) { // 用户：半身像加列表线，统一以 24 格坐标书写
      canvas.drawCircle(9, 7f, 3f, paint);
      path.moveTo(2.5f, 20f);
      path.lineTo(2.5f, 17f);
      path.cubicTo(2.5f, 12f, 15.5f, 12f, 15.5f, 17f);
      path.lineTo(15.5f, 20f);
      path.close();
      canvas.drawPath(path, paint);
      canvas.drawLine(18, 6f, 22, 6f, paint);
      canvas.drawLine(18, 10f, 22, 10f, paint);
      canvas.drawLine(18, 14f, 22, 14f, paint);
    } else if (type.equals("discover")) { // 发现：罗盘，统一以 24 格坐标书写
      canvas.drawCircle(12, 12f, 9f, paint);
      path.moveTo(15.8f, 7.5f);
      path.lineTo(13.7f, 13.5f);
      path.lineTo(8, 16.6f);
      path.lineTo(10.5f, 10.4f);
      path.close();
      canvas.drawPath(path, paint);
    } else { // 其余：空心半身像，统一 24 格坐标
      canvas.drawCircle(12, 7f, 3.5f, paint);
      path.moveTo(4, 20f);
      path.lineTo(4, 17.8f);
      path.cubicTo(4, 12.1f, 20, 12.1f, 20, 17.8f);
      path.lineTo(20, 20f);
      path.close();
      canvas.drawPath(path, paint);
    }
    // Undoes the scale so that drawing done after this view is not stretched.
    canvas.restore();
  }
}
