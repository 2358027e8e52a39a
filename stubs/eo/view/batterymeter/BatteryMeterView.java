package eo.view.batterymeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the BatteryMeterView library, which no registry here serves: a battery outline
 * filled to the charge level it is given, green while charging and white otherwise.
 */
public class BatteryMeterView extends View {
    private Integer chargeLevel;
    private boolean charging;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BatteryMeterView(Context context, AttributeSet attrs) {
        // The attribute set goes only to View in this stub, so layout attributes for charge level,
        // charging state and colours are ignored, unlike the library, which reads them.
        super(context, attrs);
        paint.setStrokeWidth(2f);
    }

    public Integer getChargeLevel() {
        return chargeLevel;
    }

    public void setChargeLevel(Integer chargeLevel) {
        this.chargeLevel = chargeLevel;
        invalidate();
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
        if (chargeLevel == null) return;
        paint.setColor(charging ? Color.GREEN : Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(1, getHeight() - 1 - (getHeight() - 2) * chargeLevel / 100f, getWidth() - 1, getHeight() - 1, paint);
    }
}
