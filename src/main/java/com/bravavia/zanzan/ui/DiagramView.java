/*
 * Builds a vertical stack of two labelled rows from a JSON spec. Each row is a text label followed
 * by an ItemRowView that paints stars, or one outlined ball, on a six-column grid. The constructor
 * runs isValidDiagram first and throws IllegalArgumentException if it rejects the spec, so the
 * later array reads can rely on those arrays existing.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

// Two labelled rows of stars or balls built from a validated diagram spec.
@SuppressLint("ViewConstructor")
public final class DiagramView extends LinearLayout {
    public DiagramView(Context context, JSONObject spec) {
        super(context); setOrientation(VERTICAL); setTag("reading-diagram");
        if (!isValidDiagram(spec)) throw new IllegalArgumentException("Invalid source diagram");
        for (int i=0;i<2;i++) {
            String label = spec.optJSONArray("labels").optString(i);
            TextView text = new TextView(context); text.setText(label);
            text.setTextColor(context.getColor(R.color.zz_guided_ink));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_reading_text));
            int gap = getResources().getDimensionPixelSize(R.dimen.zz_game_gap); text.setPadding(gap, gap, gap, 0);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            boolean ball = "balls".equals(spec.optString("kind"));
            // A balls spec always draws one item per row, coloured from colors; a groups spec
            // draws counts[i] stars in the shared yellow.
            int count = ball ? 1 : spec.optJSONArray("counts").optInt(i);
            ItemRowView row = new ItemRowView(context, count, ball, ball ? Color.parseColor(spec.optJSONArray("colors").optString(i)) : context.getColor(R.color.zz_sort_yellow));
            row.setTag("reading-diagram-row:" + i); row.setContentDescription(label + "，" + count);
            // Ceiling division that matches the six-column grid: 13 stars give (13+5)/6 = 3 rows,
            // each one touch size tall.
            int rows = (count + 5) / 6;
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, rows * getResources().getDimensionPixelSize(R.dimen.zz_reading_touch)));
        }
    }
    public static boolean isValidDiagram(JSONObject spec) {
        if (spec == null) return false; String kind = spec.optString("kind"); JSONArray labels = spec.optJSONArray("labels");
        if (labels == null || labels.length() != 2) return false;
        if ("groups".equals(kind)) { JSONArray counts = spec.optJSONArray("counts"); if (counts == null || counts.length() != 2) return false;
            // Counts must be whole numbers from 1 to 24. The doubleValue check catches fractions
            // that optInt truncates, so 2.5 fails because 2.5 != 2. Any kind other than groups or
            // balls is rejected.
            for (int i=0;i<2;i++) { Object value = counts.opt(i); if (!(value instanceof Number) || ((Number) value).doubleValue() != counts.optInt(i) || counts.optInt(i) < 1 || counts.optInt(i) > 24) return false; } return true; }
        if ("balls".equals(kind)) { JSONArray colors = spec.optJSONArray("colors"); return colors != null && colors.length() == 2 && colors.optString(0).matches("#[0-9a-fA-F]{6}") && colors.optString(1).matches("#[0-9a-fA-F]{6}"); }
        return false;
    }
    public static final class ItemRowView extends View {
        public final int count, color; public final boolean ball; public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); public final Path star = new Path();
        /**
         * Builds a unit star centred on the origin: ten vertices 36 degrees apart, starting
         * straight up, alternating between radius 1 and 0.46.
         */
        public ItemRowView(Context context,int count,boolean ball,int color){super(context);this.count=count;this.ball=ball;this.color=color;for(int i=0;i<10;i++){double a=-Math.PI/2+i*Math.PI/5;float r=i%2==0?1f:.46f;float x=(float)Math.cos(a)*r; float y=(float)Math.sin(a)*r;if(i==0)star.moveTo(x,y);else star.lineTo(x,y);}star.close();}
        /**
         * Item i sits in column i%6 and row i/6 at its cell centre, with radius 34% of the smaller
         * cell side. For example, 600x200 with 8 items gives 100x100 cells, r = 34, and item 7 at
         * (150,150). After a ball's ink outline, the paint returns to fill and the item colour;
         * restoreToCount undoes each star's translate and scale.
         */
        @Override public void onDraw(Canvas canvas){super.onDraw(canvas);int rows=(count+5)/6;float cell=getWidth()/6f,row=(float)getHeight()/rows,r=Math.min(cell,row)*.34f;paint.setColor(color);paint.setStyle(Paint.Style.FILL);for(int i=0;i<count;i++){float x=(i%6+.5f)*cell,y=(i/6+.5f)*row;if(ball){canvas.drawCircle(x,y,r,paint);paint.setColor(getContext().getColor(R.color.zz_guided_ink));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);canvas.drawCircle(x,y,r,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(color);}else{int save=canvas.save();canvas.translate(x,y);canvas.scale(r,r);canvas.drawPath(star,paint);canvas.restoreToCount(save);}}}
    }
}
