/*
 * Renders a home-screen widget from the shared DashState values. Each render builds a RemoteViews
 * from the widget_battery layout and fills it with a drawn battery bitmap. It also sets the
 * charge, voltage, range and speed texts with threshold colours, and a tap intent that opens
 * SplashActivity. The system drives render through onUpdate, while pokeAll lets app code push
 * fresh values to every placed widget.
 */
package nl.bradetec.miragedash.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.widget.RemoteViews
import nl.bradetec.miragedash.R
import nl.bradetec.miragedash.SplashActivity
import nl.bradetec.miragedash.data.DashCompute
import nl.bradetec.miragedash.data.DashState

/**
 * Desktop mini-widget: battery icon filled to SOC%, big % | pack-voltage + est range,
 * and a small GPS-speed readout. Tap re-launches the app.
 */
class BatteryWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) render(ctx, mgr, id)
    }

    private fun render(ctx: Context, mgr: AppWidgetManager, id: Int) {
        val s = DashState.ecu.value
        val rv = RemoteViews(ctx.packageName, R.layout.widget_battery)

        // Charge counts only when a state exists and marks it valid, so the smart cast of s on the
        // next line relies on valid implying non-null. Otherwise soc is 0, the icon gets a dim
        // outline with no fill, and the text shows a dash.
        val valid = s?.socValid == true
        val soc = if (valid) s.socPct else 0
        rv.setImageViewBitmap(R.id.w_battery_icon, drawBattery(soc, valid))
        rv.setTextViewText(R.id.w_soc, if (valid) "$soc%" else "—%")
        rv.setTextViewText(R.id.w_voltage, s?.let { "%.1fV".format(it.packVolts) } ?: "—V")

        // These are the same cut points as the bitmap fill: under 15 is red, 15 to 29 is amber,
        // and 30 and up is green. For example, 22% colours both the charge and range text amber.
        val socColor = when {
            !valid -> 0xFFFFFFFF.toInt()
            soc < 15 -> 0xFFFF4060.toInt()
            soc < 30 -> 0xFFFFD740.toInt()
            else -> 0xFF51CF66.toInt()
        }
        rv.setTextColor(R.id.w_soc, socColor)
        // Missing state and a non-positive estimate both show a dash rather than 0.
        val km = s?.let(DashCompute::remainingKm) ?: 0
        rv.setTextViewText(R.id.w_range, if (km > 0) "$km" else "—")
        rv.setTextColor(R.id.w_range, socColor)

        // Speed — red above 45, white while moving, grey when standing still.
        val kmh = DashState.speedKmh.value
        val fix = DashState.speedValid.value
        rv.setTextViewText(R.id.w_speed, if (fix) "${kmh.toInt()}" else "—")
        rv.setTextColor(R.id.w_speed,
            when {
                !fix -> 0xFFFFFFFF.toInt()
                kmh > DashCompute.SPEED_LIMIT_KMH -> 0xFFFF4060.toInt()
                kmh > 1f -> 0xFFFFFFFF.toInt()
                else -> 0xFF7A8494.toInt()
            })

        // Whole widget → relaunch the app.
        val launch = Intent(ctx, SplashActivity::class.java)
            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every widget id share one PendingIntent,
        // and recent Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE.
        val pi = PendingIntent.getActivity(
            ctx, 0, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        rv.setOnClickPendingIntent(R.id.w_root, pi)

        mgr.updateAppWidget(id, rv)
    }

    /**
     * With stroke 6, the body spans x 6 to 184 and y 12 to 100 in the 208×112 bitmap. The fill is
     * inset by 12, so it starts at x=18 with a full width of 154; at 50% it ends at x=95.
     */
    private fun drawBattery(soc: Int, valid: Boolean): Bitmap {
        val w = 208; val h = 112
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val stroke = 6f
        val bodyL = stroke; val bodyT = stroke * 2; val bodyR = w - stroke * 4; val bodyB = h - stroke * 2
        val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (valid) 0xFFDDDDDD.toInt() else 0xFF242E3C.toInt()
            style = Paint.Style.STROKE; strokeWidth = stroke
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        c.drawRoundRect(RectF(bodyL, bodyT, bodyR, bodyB), 14f, 14f, outline)
        // positive nub
        val nubW = 16f
        // The nub starts 2px inside the body's right edge so it joins the outline, and it reuses
        // the outline colour.
        c.drawRoundRect(RectF(bodyR - 2, bodyT + 22f, bodyR + nubW, bodyB - 22f), 6f, 6f,
            fill.apply { color = outline.color })
        // fill level
        if (valid && soc > 0) {
            fill.color = when { soc >= 30 -> 0xFF51CF66.toInt(); soc >= 15 -> 0xFFFFD740.toInt(); else -> 0xFFFF4060.toInt() }
            val pad = stroke + 6f; val fl = bodyL + pad; val fr = bodyR - pad; val ft = bodyT + pad; val fb = bodyB - pad
            val fw = (fr - fl) * (soc / 100f)
            c.drawRoundRect(RectF(fl, ft, fl + fw, fb), 8f, 8f, fill)
        }
        return bmp
    }

    companion object {
        /**
         * App code calls this rather than the system. It returns early when no widget is placed,
         * and otherwise renders each id with a new provider instance, since render keeps no state
         * of its own.
         */
        fun pokeAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, BatteryWidgetProvider::class.java))
            if (ids.isEmpty()) return
            val provider = BatteryWidgetProvider()
            for (id in ids) provider.render(ctx, mgr, id)
        }
    }
}
