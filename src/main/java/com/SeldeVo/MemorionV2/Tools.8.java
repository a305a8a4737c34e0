package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import java.util.ArrayList;

/**
 * Shared gesture state for one touch stream at a time, since every field is static. Also keeps a
 * 40-entry ring of log lines for error reports.
 */
public class Tools implements DialogInterface.OnDismissListener {
    public static int sCurrPosX, sCurrPosY;
    public static int sDownPosX, sDownPosY;
    public static float sDownRawX, sDownRawY;
    public static float sDownRawX2, sDownRawY2;
    public static float sCurrRawX, sCurrRawY;
    public static float sCurrRawX2, sCurrRawY2;
    public static float sDeltaRawX, sDeltaRawY;
    public static int sLength, sAngle;
    public static int sLengthRaw, sLengthRaw2;
    public static float sSpan, sSpanX, sSpanY;
    public static float sLastSpan;
    public static double sSpanAngle;
    public static double sLastSpanAngle;
    public static float sIncrementalScalingFactor;
    public static double sSpanAngleChange;
    public static int sLengthMu;
    public static int sLengthMu2;
    public static boolean sLongTapProcessed = false;
    public static long sLastDownTime = 0; // use System.currentTimeMillis()
    public static float sFocusX, sFocusY; // using x and y data, that is, midpoint of two fingers.
    public static float sLastFocusX, sLastFocusY;
    public static float sFocusXChange, sFocusYChange;
    private static long mLastUp = 0;
    public static float sDownSpanX, sDownSpanY; // Span x and y at the time of down
    public static float sDownFocusX, sDownFocusY; // Focus x and y at the time of down
    public static double sDownAngle;
    public static int sNFingers;

    public static Toast sToast;

    public static boolean mLongTapDetected;

    public static ArrayList<PointFEx> sTrace = new ArrayList<PointFEx>();
    public static DisplayMetrics sDm = new DisplayMetrics();
    static int sTraceWidth = 1;
    static int sTraceColor = 0xFFFF0000;
    static int sTraceGrid = 1;
    static int sTraceGridOriginX = 0;
    static int sTraceGridOriginY = 0;
    private static int sMaxLength, sMaxAngle, sMinAngle;
    private static int sMaxLengthMu, sMaxLengthMu2;
    private static int sAngleAtMaxLength;
    static int sMaxFingers = 0;
    private static boolean sEdgeHit = false;
    private static long mLastMove = 0;
    private static int sCirclePhase = 0;

    private static AudioManager mAudioManager = null;

    private static int sErrorReportIdx = 0;
    private static String[] mErrorLogs = new String[40];
    public static Context mContext = null;
	
	/**
	 * Classifies the event into an integer code, or -1 when there is nothing to report. The
	 * measures below are recomputed from the first pointer on every event before the action switch
	 * reads them.
	 */
	public static int onTouch(Context context, View v, MotionEvent event, boolean speakSwipe) {
		
        sCurrRawX = event.getX(0);
        sCurrRawY = event.getY(0);
        sDeltaRawX = sCurrRawX - sDownRawX;
        // Y is inverted so that upward motion is positive; an angle of 90 means up.
        sDeltaRawY = sDownRawY - sCurrRawY;
        float deltaX = sDeltaRawX;
        float deltaY = sDeltaRawY;


        // Floored at 10 so the percent positions below never divide by zero.
        int l = Math.max(10, v.getWidth());
        int w = Math.max(10, v.getHeight());

        // The diagonal uses at least 70 px per side, which keeps sLength small on tiny views.
        int lAdj = Math.max(l, 70);

        int wAdj = Math.max(w, 70);
        
        // On a WebView, only touches inside its bounds update the stroke measures
        if ( (!v.getClass().getName().endsWith(".WebView")) ||
             (sCurrRawX > 0 && sCurrRawX < l && sCurrRawY > 0 && sCurrRawY < w) ) {
            double hypnuse = Math.sqrt(lAdj * lAdj + wAdj * wAdj);

            // Degrees in -180..180, where 0 is right, 90 is up and -90 is down.
            sAngle = (int) Math.round((Math.atan2((double) deltaY, deltaX) * 180) / Math.PI);

            double length = Math.sqrt((double)(deltaX * deltaX + deltaY * deltaY));

            sLengthRaw = (int)Math.round(length);

            // Micrometres are 25400 per inch divided by dpi. Example: 160 px at 160 dpi gives
            // 25400 µm, which is 25.4 mm.
            float intermediateMicroLengthResult = sLengthRaw * 25400.0f;
            try {
                sLengthMu = Math.round( intermediateMicroLengthResult / sDm.densityDpi );
            } catch (Exception e) {
                // If the conversion throws, 250 dpi is assumed.
                sLengthMu = Math.round( sLengthRaw * 25400.0f / 250.0f );
                handleException(e);
            }


            // Percent of the view diagonal. Example: 500 px on a 600x800 view (diagonal 1000)
            // gives 50.
            sLength = (int) Math.round(sLengthRaw * 100 / hypnuse);

        }

        // Snaps down to the grid measured from its origin. Example: grid 10, origin 0, x 37.6
        // gives 30.6. A grid of 1 leaves the value unchanged.
        float traceX = sCurrRawX - (((int)sCurrRawX - sTraceGridOriginX) % sTraceGrid);
        float traceY = sCurrRawY - (((int)sCurrRawY - sTraceGridOriginY) % sTraceGrid);

        sNFingers = event.getPointerCount();

        if (sNFingers > 1) {
            sMaxFingers = Math.max(sMaxFingers, sNFingers);

            sCurrRawX2 = event.getX(1);
            sCurrRawY2 = event.getY(1);

            // The second-finger baseline is taken only when pointer index 1 is the one going down.
            if (event.getActionIndex() == 1 &&
                    event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                sDownRawX2 = event.getX(1);
                sDownRawY2 = event.getY(1);

                sDownSpanX = Math.abs(sCurrRawX - sCurrRawX2);
                sDownSpanY = Math.abs(sCurrRawY - sCurrRawY2);

                sDownFocusX = (sCurrRawX + sCurrRawX2) / 2;
                sDownFocusY = (sCurrRawY + sCurrRawY2) / 2;

                sDownAngle = Math.atan2((double) sDownSpanY, sDownSpanX);

                sLastSpan = (float) Math.sqrt(sDownSpanX * sDownSpanX + sDownSpanY * sDownSpanY);

                sLastSpanAngle = sDownAngle;

                sFocusX = sDownFocusX;
                sFocusY = sDownFocusY;
            }

            sSpanX = Math.abs(sCurrRawX - sCurrRawX2);
            sSpanY = Math.abs(sCurrRawY - sCurrRawY2);
            sSpan = (float) Math.sqrt(sSpanX * sSpanX + sSpanY * sSpanY);

            sSpanAngle = Math.atan2((double) (sCurrRawY - sCurrRawY2), sCurrRawX - sCurrRawX2);

            // The divisor is floored at 1 so a zero previous span cannot divide by zero.
            sIncrementalScalingFactor = sSpan / Math.max(1.0f, sLastSpan);

            sSpanAngleChange = sSpanAngle - sLastSpanAngle;

            // The last values must be saved before the current ones overwrite them, or the deltas
            // become zero.
            sLastFocusX = sFocusX;
            sLastFocusY = sFocusY;

            sLastSpan = sSpan;
            sLastSpanAngle = sSpanAngle;

            sFocusX = (sCurrRawX + sCurrRawX2) / 2;
            sFocusY = (sCurrRawY + sCurrRawY2) / 2;

            sFocusXChange = sFocusX - sLastFocusX;
            sFocusYChange = sFocusY - sLastFocusY;

            float dx2 = sCurrRawX2 - sDownRawX2;
            float dy2 = sCurrRawY2 - sDownRawY2;

            double length2 = Math.sqrt((double) (dx2 * dx2 + dy2 * dy2));

            sLengthRaw2 = (int) Math.round(length2);
            // Integer math with dpi floored at 100. Example: 100 px at 400 dpi gives 6350 µm.
            sLengthMu2 = Math.round(sLengthRaw2 * 25400 / Math.max(100, sDm.densityDpi));

            sMaxLengthMu2 = Math.max(sMaxLengthMu2, sLengthMu2);

        }

        // getAction() is not masked, so pointer-down and pointer-up events carry index bits and
        // fall to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                sLastDownTime = System.currentTimeMillis();
                sDownRawX = sCurrRawX;
                sDownRawY = sCurrRawY;
                mLongTapDetected = false;
                // Per-gesture maxima and extremes are reset on each new down.
                sMaxLength = 0;
                sMaxLengthMu = 0;
                sMaxLengthMu2 = 0;
                sEdgeHit = false;

                sDownPosX = (int)sCurrRawX * 100 / l;
                sDownPosY = (int)sCurrRawY * 100 / w;

                sCurrPosX = sDownPosX;
                sCurrPosY = sDownPosY;

                sAngleAtMaxLength = 0;
                // Sentinels outside -180..180 so the first tracked angle sets both.
                sMinAngle = 1000;
                sMaxAngle = -1000;

                sLongTapProcessed = false;
                sCirclePhase = 0;

                // A new list rather than clear(), so a reference to the previous stroke's list is
                // left untouched.
                sTrace = new ArrayList<PointFEx>();
                sTrace.add(new PointFEx(traceX, traceY, sTraceWidth, sTraceColor));

                // Otherwise sMaxFingers keeps the highest count seen.
                if(sNFingers == 1)
                    sMaxFingers = 1;

                return 20;
            case MotionEvent.ACTION_MOVE:
                if(sTrace.size() > 0){
                    PointFEx ptLast = sTrace.get(sTrace.size() - 1);

                    float fDx = (ptLast.x - sCurrRawX);
                    float fDy = ptLast.y - sCurrRawY;

                    float fDist2 = fDx * fDx + fDy * fDy;
                    // Adds a point only after moving more than 0.6 grid cells (36/100 of grid²).
                    // Because of integer math, grid 1 gives a threshold of 0 and grid 10 gives 36
                    // (6 px).
                    if (fDist2 > sTraceGrid * sTraceGrid * 36 / 100) {
                        sTrace.add(new PointFEx(traceX, traceY, sTraceWidth, sTraceColor));
                    }
                }else{
                    sTrace = new ArrayList<PointFEx>();
                    sTrace.add(new PointFEx(traceX, traceY, sTraceWidth, sTraceColor));
                }

                if (sLength > sMaxLength) {
                    sMaxLength = sLength;
                    sAngleAtMaxLength = sAngle;
                }

                if (sLengthMu > sMaxLengthMu) {
                    sMaxLengthMu = sLengthMu;
                }

                // Phase 0 means not started, 1 means the stroke went past 15% of the diagonal, and
                // 2 means it came back under 10%. The gap between 10 and 15 keeps it from
                // toggling.
                if(sLength > 15){
                    if(sCirclePhase == 0)
                        sCirclePhase = 1;
                    if(sCirclePhase == 1){
                        sMaxAngle = Math.max(sAngle, sMaxAngle);
                        sMinAngle = Math.min(sAngle, sMinAngle);
                    }
                }else{
                    if(sLength < 10) if(sCirclePhase == 1) sCirclePhase = 2;
                }

                // Long press is held more than 500 ms while never moving 1 mm. It is reported once
                // per gesture: 29 with two fingers, 1 otherwise.
                if ((event.getEventTime() - event.getDownTime()) > 500) {

                    if(sMaxLengthMu < 1000) {
                        if (!mLongTapDetected && !sLongTapProcessed) {
                            mLongTapDetected = true;

                            if (sMaxFingers == 2)
                                return 29;
                            else
                                return 1;
                        }
                    }
                }

                // sLongTapProcessed is public. Once set, the remaining moves are swallowed.
                if (sLongTapProcessed) {
                    return -1;
                }

                // Position codes are emitted at most every 30 ms.
                if (event.getEventTime() - mLastMove > 30) {
                    mLastMove = event.getEventTime();

                    boolean sameX = false;
                    boolean sameY = false;

                    int oldX = sCurrPosX;
                    int oldY = sCurrPosY;

                    // Positions are whole percents, so "same" means the position changed by less
                    // than one percentage point.
                    sCurrPosX = (int) sCurrRawX * 100 / l;
                    sCurrPosY = (int) sCurrRawY * 100 / w;

                    if (Math.abs(oldX - sCurrPosX) < 1)
                        sameX = true;

                    if (Math.abs(sCurrPosY - oldY) < 1)
                        sameY = true;

                    if (sameX || (Math.abs(deltaX) < Math.abs(deltaY))) {
                        return sameY ? 17 : 19;
                    } else {
                        return sameY ? 18 : 16;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mLastUp = event.getEventTime();
                // Floored at 10 ms so the velocities below never divide by zero.
                long duration = Math.max(10, mLastUp - event.getDownTime());

                // Multi-finger results return here, before the trace and stroke toast. Two fingers
                // give 32 for more than 3 mm combined travel, 31 for a long hold (or -1 if the
                // long tap was already reported), and 29 otherwise. Three or more fingers give 30.
                if (sMaxFingers == 2) {
                    if (sMaxLengthMu + sMaxLengthMu2 > 3000)
                        return 32;

                    if (duration > 500) {
                        return mLongTapDetected ? -1 : 31;
                    } else
                        return 29;
                } else if (sMaxFingers > 2)
                    return 30;

                // -1 marks that there is no second-finger baseline.
                sDownRawX2 = -1;
                sDownRawY2 = -1;

                sCurrPosX = (int) sCurrRawX * 100 / l;
                sCurrPosY = (int) sCurrRawY * 100 / w;

                if (sTrace.size() > 0) {
                    PointFEx ptLast = sTrace.get(sTrace.size() - 1);

                    float fDx = (ptLast.x - sCurrRawX);
                    float fDy = ptLast.y - sCurrRawY;

                    float fDist2 = fDx * fDx + fDy * fDy;
                    if (fDist2 > sTraceGrid * sTraceGrid * 36 / 100) {
                        sTrace.add(new PointFEx(traceX, traceY, sTraceWidth, sTraceColor));
                    }
                } else {
                    sTrace = new ArrayList<PointFEx>();
                    sTrace.add(new PointFEx(traceX, traceY, sTraceWidth, sTraceColor));
                }

                // µm per ms equals mm per s. Example: 20000 µm in 200 ms gives 100 mm/s. The
                // second line is percent of the diagonal per second; dividing by 100 gives
                // screens/s.
                int velocityMilimetersPerSecond = (int) (sLengthMu / duration);
                long velocityScreensPerSecond = (sLength * 1000 / duration);

                if(Settings.sShowStrokeParam) {
                    Alerts.longToast(context, String.format("Stroke length: %d%% / %dmm\nStroke angle: %d\u00B0\nSpeed: %.2f screens/s / %dmm/s\nDuration: %dms ",
                            sLength, (sLengthMu / 1000), sAngle, (velocityScreensPerSecond / 100.0), velocityMilimetersPerSecond, duration), 80);
                }

                if (sLongTapProcessed)
                    return -1;

                // A tap stays under 1 mm. Under 500 ms it returns 0. Longer holds return 1 unless
                // the long tap was already reported, in which case they end as 21.
                if (sLengthMu < 1000 && sMaxLengthMu < 1000) {
                    if(!sLongTapProcessed) {
                        if (duration < 500)
                            return 0;
                        else if (!mLongTapDetected)
                            return 1;
                    }
                }
                else {
                    // Out-and-back stroke: it reached 40% of the diagonal, ended under 25%, took
                    // under 800 ms, kept a narrow angle range (below 30, or above 330 when
                    // wrapping at ±180), and returned to circle phase 2. Direction comes from the
                    // angle at maximum length: right 12, up 13, left 11, down 14, otherwise 21.
                    if(sMaxLength > 40 && sLength < 25 && duration < 800 &&
                            (sMaxAngle - sMinAngle < 30 || sMaxAngle - sMinAngle > 330) && sCirclePhase == 2){
                        if(Math.abs(sAngleAtMaxLength) < 30)
                            return 12;
                        if(Math.abs(sAngleAtMaxLength - 90) < 30)
                            return 13;
                        if(180 - Math.abs(sAngleAtMaxLength) < 30)
                            return 11;
                        if(Math.abs(-90 - sAngleAtMaxLength) < 30)
                            return 14;
                        else
                            return 21;
                    }
                    else if(sMaxLength > 40 && sMaxAngle - sMinAngle > 60 && duration < 1200)
                        return 15;
                    else if(velocityMilimetersPerSecond > 70 && sMaxLength < sLength * 3 / 2){
                        // sEdgeHit is set by OUTSIDE or SCROLL events. Fast, mostly straight
                        // swipes over 8 mm give 7–10 after an edge hit and 3–6 otherwise.
                        if(sEdgeHit){
                            if(sLengthMu > 8000){
                                if(Math.abs(sAngle) < 30)
                                    return 10;
                                else if(Math.abs(sAngle - 90) < 30)
                                    return 7;
                                else if(180 - Math.abs(sAngle) < 30)
                                    return 9;
                                else if(Math.abs(-90 - sAngle) < 30)
                                    return 8;
                            }
                        }
                        else{
                            if(sLengthMu > 8000){
                                if(Math.abs(sAngle) < 30)
                                    return 6;
                                else if(Math.abs(sAngle - 90) < 30)
                                    return 3;
                                else if(180 - Math.abs(sAngle) < 30)
                                    return 5;
                                else if(Math.abs(-90 - sAngle) < 30)
                                    return 4;
                            }
                        }
                    }
                    else if(velocityMilimetersPerSecond > 23 && sMaxLength * 2 / 4 < sLength){
                        // Slower swipes that kept at least half their maximum length. There is no
                        // upward code here; other cases fall to the checks below.
                        if(sLengthMu > 8000){
                            if(Math.abs(sAngle) < 30)
                                return 23;
                            if(180 - Math.abs(sAngle) < 30)
                                return 22;
                            if(Math.abs(-90 - sAngle) < 30)
                                return 24;
                        }
                    }
                    //Else here to check looser
                    if(Math.abs(sAngle - 90) < 30 && sLengthMu > 1000)
                        return 25;
                    // Looser direction checks for any stroke over 1 mm: up 25, right 27, left 26,
                    // down 28.
                    if(Math.abs(sAngle) < 30 && sLengthMu > 1000)
                        return 27;
                    if(180 - Math.abs(sAngle) < 30 && sLengthMu > 1000)
                        return 26;
                    if(Math.abs(-90 - sAngle) < 30 && sLengthMu > 1000)
                        return 28;
                }
                // 21 means the stroke was not classified.
                return 21;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_SCROLL:
                sEdgeHit = true;
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Volume changes only when vertical travel exceeds 100 percentage points of view height.
     * Example: 150 gives 8, so the volume is set to 8% of the maximum and auto-read is enabled.
     */
    public static int handleSpeakSwipeVertical(Context context, boolean playSound){
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)context.getSystemService (Context.AUDIO_SERVICE);
        }
        int volume = Math.abs(sCurrPosY - sDownPosY);
        volume = (volume - 100) * 16 / 100;
        if(volume > 0){
            Settings.setEnableAutoRead(true);

            int maxVolume = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);

            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (maxVolume * volume / 100),
                    AudioManager.FLAG_PLAY_SOUND * (playSound ? 1 : 0) + AudioManager.FLAG_SHOW_UI);
        }
        return volume;
    }

    public static void initToast(Context c){
        sToast = new Toast(c);
        sToast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        sToast.setDuration(Toast.LENGTH_SHORT);
    }

    public static void updateToast(String text){
        // Cancels any showing toast before the text is replaced.
        sToast.cancel();
        sToast.setText(text);
    }

    public static void logProg(String msg){
        if (msg != null) {
            // A 40-slot ring buffer. Each entry is prefixed with its running count; null messages
            // are dropped.
            mErrorLogs[sErrorReportIdx % 40] = sErrorReportIdx + " = " + msg;

            sErrorReportIdx++;
        }
    }

    public static void logProg(String msg, Context c, View v){
        logProg(msg + ", " +
                ((c!= null && v !=null && v.getId() != View.NO_ID && v.getId() != 0) ? c.getResources().getResourceEntryName(v.getId()) : ""));
    }

    public static String concatStackTraceElement(StackTraceElement[] stElems){
        StringBuilder ret = new StringBuilder();
        for(int i = 0; i < stElems.length; i ++){
            ret.append(stElems[i].toString());
            ret.append("\n");
        }
        return ret.toString();
    }

    /**
     * Requires mContext to be set.
     */
    private static String getErrorLog() {
        StringBuilder st = new StringBuilder();
        try {
            st.append("Memorion Version: ");
            String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            st.append(versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            handleException(ex);
        }

        String androidVersion = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String phoneModel = Build.MODEL;

        st.append("\nAndroid Version: ").append(androidVersion).append("\nManufacturer: ").append(manufacturer)
                .append("\nBrand: ").append(brand).append("\nPhone Model: ").append(phoneModel).append("\n\n");

        // Walk the ring buffer backwards, newest entry first
        int tmpIdx = sErrorReportIdx % 40;
        for(int i = 0; i < 40; i ++){
            // Adding 39 mod 40 steps back one slot, so the newest entry is printed first and
            // labelled 00.
            tmpIdx = (tmpIdx + 39) % 40;
            if (mErrorLogs[tmpIdx] != null) {
                String idxStr = String.valueOf(i);
                if (idxStr.length() == 1) {
                    idxStr = "0" + idxStr;
                }
                st.append(idxStr).append(": ").append(mErrorLogs[tmpIdx]).append("\n");
            }
        }
        return st.toString();
    }

    /**
     * These overloads log msg first, pass a null context and handler when none is given, and
     * submit by default.
     */
    public static void handleException(Throwable th, String msg, boolean submit) {
        logProg(msg);
        handleException(null, null, th, submit);
    }

    public static void handleException(Context c, Handler h, Throwable th, String msg, boolean submit) {
        logProg(msg);
        handleException(c, h, th, submit);
    }

	public static void handleException(Throwable th){
        handleException(null, null, th, true);
    }

	public static void handleException(Context c, Handler h, Throwable th){
        handleException(c, h, th, true);
    }

    public static void handleException(Throwable th, boolean submit){
        handleException(null, null, th, submit);
    }

}
