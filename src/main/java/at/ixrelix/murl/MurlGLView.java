/*
 * Hosts the native engine's drawing surface and feeds it input. Surface lifecycle callbacks, focus
 * changes and keyboard requests go to a RenderThread, while touch, key, back, sensor, shake,
 * orientation and memory events go to MurlJniBridge, tagged with the native platform handle.
 * start() must run before the render thread or the handle are used, since it stores the platform
 * and configuration and creates the thread. checkListeners() reconciles the registered sensors,
 * location updates, orientation listener and requested screen orientation with what the native
 * side asks for. Sensor readings are rotated for landscape-natural devices before being forwarded,
 * and the active flag, accessed through synchronized methods, gates delivery.
 */
package at.ixrelix.murl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class MurlGLView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback
{
    /**
     * Holder of this view's surface, fetched in init; setDisplaySurfaceSize sets its buffer size
     * through it.
     */
    public SurfaceHolder surfaceHolder;
    /**
     * Created lazily by onCreateInputConnection and reused afterwards; onKeyPreIme checks it to
     * decide whether to consume the back key.
     */
    public MurlKeyInputConnection inputConnection;

    private Context mContext;
    private MurlPlatform platform;
    /**
     * Native handle obtained in start and passed as the first argument to every MurlJniBridge
     * call; zero until start runs.
     */
    private long nativePlatform;
    private MurlConfiguration configuration;
    private RenderThread renderThread;

    /**
     * Gate for touch, sensor, key and back events; read and written only through the synchronized
     * setActive and isActive.
     */
    private boolean active = false;
    
    private SensorManager sensorManager;
    private Sensor accelerometer, gyroscope, heading;
    private MurlLocationDevice locationDevice;
    private OrientationEventListener orientationListener;

    /**
     * The Requested flags hold what the last checkListeners call wanted and the Registered flags
     * hold what is actually registered; a listener is added or removed only when the two differ.
     * orientationActive is set by setOrientationActive, and orientationRegistered follows it
     * outside pause and resume.
     */
    private boolean
        lowMemory = false,
        accelerometerRequested = false,
        gyroscopeRequested = false,
        headingRequested = false,
        locationRequested = false,
        accelerometerRegistered = false,
        gyroscopeRegistered = false,
        headingRegistered = false,
        locationRegistered = false,
        orientationActive = false,
        orientationRegistered = false;
    
    /**
     * displaySurfaceOrientation takes the bit values 1, 2, 4 and 8 that checkListeners maps. It
     * and lastRequestedOrientation both start at -1, so no orientation is requested until a value
     * is set. autoRotate mirrors the system auto-rotate setting and is passed with each
     * orientation change.
     */
    private int
        displaySurfaceOrientation = -1,
        lastRequestedOrientation = -1,
        autoRotate = 1;

    /**
     * lastAccelerometerTime limits shake sampling to one check per 100 ms; shakeStartTime is 0
     * while no shake is in progress.
     */
    private long
        lastAccelerometerTime = 0,
        shakeStartTime = 0;
    
    /**
     * lastX to lastZ keep the sign-inverted accelerometer reading from the previous shake sample,
     * and accelX to accelZ keep the raw latest reading for handleHeading. The location values are
     * the native request, passed on when location updates are registered.
     */
    private float
        lastX = 0,
        lastY = 0,
        lastZ = 0,
        accelX = 0,
        accelY = 0,
        accelZ = 0,
        locationDistanceFilter = 0,
        locationAccuracy = 0;

    /**
     * IME defaults are plain text without suggestions and no specific enter action; both are
     * applied in onCreateInputConnection.
     */
    private int
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        imeAction = EditorInfo.IME_ACTION_UNSPECIFIED;

    // constructor ////////////////////////////////////////////////////////////
    
    public MurlGLView(Context context)
    {
        super(context);
        // Both constructors run the same setup, so views built from code and from layouts behave
        // alike.
        init(context);
    }
    
    public MurlGLView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    // init ///////////////////////////////////////////////////////////////////
    
    private void init(Context context)
    {
        // set focusable in touch mode to receive the onKeyPreIme focus also in touch mode
        setFocusable(true);
        setFocusableInTouchMode(true);
        mContext = context;
        surfaceHolder = getHolder();
        // Registering the callback routes surface creation, resize and destruction to the render
        // thread through the SurfaceHolder.Callback methods below.
        surfaceHolder.addCallback(this);
        // Requests a 32-bit RGBA surface buffer.
        surfaceHolder.setFormat(PixelFormat.RGBA_8888);

        // initialize sensor manager        
        sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        // A null service leaves all three sensor fields null, so checkListeners never registers
        // them and announceListeners reports them as unavailable.
        if(sensorManager != null)
        {
            MurlLog.logDebug("Murl", "MurlGLView::init(): Sensor manager available");
            
            // get accelerometer device
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if(accelerometer != null)
                MurlLog.logDebug("Murl", "MurlGLView::init(): Accelerometer device available: " + accelerometer.toString());
            else MurlLog.logDebug("Murl", "MurlGLView::init(): No accelerometer device available");

            // get gyroscope device
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if(gyroscope != null)
                MurlLog.logDebug("Murl", "MurlGLView::init(): Gyroscope device available: " + gyroscope.toString());
            else MurlLog.logDebug("Murl", "MurlGLView::init(): No gyroscope device available");
            
            // get heading device
            // (uses accelerometer and magnetic field)
            heading = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if(heading != null)
                MurlLog.logDebug("Murl", "MurlGLView::init(): Heading device available: " + heading.toString());
            else MurlLog.logDebug("Murl", "MurlGLView::init(): No heading device available");
        }
        else MurlLog.logDebug("Murl", "MurlGLView::init(): Sensor manager not available");

        // location device
        locationDevice = new MurlLocationDevice(getContext(), this);
        // When there are no providers, location is never requested in checkListeners and is
        // reported as unavailable.
        if(locationDevice.hasProviders())
            MurlLog.logDebug("Murl", "MurlGLView::init(): Location device available");
        else MurlLog.logDebug("Murl", "MurlGLView::init(): Location device not available");

        // setup orientation listener
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL)
        {
            public void onOrientationChanged(int orientation)
            {
                if(isActive())
                {
                    // On landscape-natural devices the angle is shifted by 270 degrees and not
                    // reduced modulo 360; e.g. raw 90 becomes 360.
                    if(configuration.mIsLandscapeNatural)
                       orientation += 270; 
                    MurlJniBridge.OrientationChanged(nativePlatform, orientation, autoRotate);
                }
            }
        };
        
        // set touch listener
        setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean handled = false;

                if(isActive())
                {
                    float x, y;
                    // The low byte gives the action kind and the pointer-index bits say which
                    // pointer a DOWN or UP refers to; MOVE and CANCEL are handled by walking all
                    // pointers below.
                    int action = (event.getAction() & MotionEvent.ACTION_MASK);
                    int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    int pointerId = event.getPointerId(pointerIndex);

                    switch(action)
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:

                            // touch down
                            x = (event.getX(pointerIndex) / getWidth()) * 2 - 1;
                            y = -((event.getY(pointerIndex) / getHeight()) * 2 - 1);
                            MurlJniBridge.TouchDown(nativePlatform, pointerId, x, y);
                            handled = true;
                            break;

                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_UP:

                            // touch up
                            x = (event.getX(pointerIndex) / getWidth()) * 2 - 1;
                            y = -((event.getY(pointerIndex) / getHeight()) * 2 - 1);
                            MurlJniBridge.TouchUp(nativePlatform, pointerId, x, y);
                            handled = true;
                            break;

                        case MotionEvent.ACTION_CANCEL:

                            // touch cancel
                            for(int i = 0; i < event.getPointerCount(); i++)
                            {
                                pointerId = event.getPointerId(i);
                                MurlJniBridge.TouchCancel(nativePlatform, pointerId);
                            }
                            handled = true;
                            break;

                        case MotionEvent.ACTION_MOVE:

                            // touch move
                            for(int i = 0; i < event.getPointerCount(); i++)
                            {
                                pointerId = event.getPointerId(i);
                                x = (event.getX(i) / getWidth()) * 2 - 1;
                                y = -((event.getY(i) / getHeight()) * 2 - 1);
                                MurlJniBridge.TouchMove(nativePlatform, pointerId, x, y);
                            }
                            handled = true;
                            break;
                    }
                }
                // Returns false while inactive or for unlisted actions, so the event propagates.
                return handled;
            }
        });
    }
    
    // handle gyroscope ///////////////////////////////////////////////////////

    private void handleGyroscope(SensorEvent sensorEvent)
    {
        float x, y, z;
        
        x = sensorEvent.values[0];
        y = sensorEvent.values[1];
        z = sensorEvent.values[2];

        // adjust for screen rotation
        if(configuration.mIsLandscapeNatural)
        {
            x = -x;
            float tmp = x;
            x = y;
            y = tmp;
        }
        
        MurlJniBridge.GyroscopeChanged(nativePlatform, x, y, z);
    }

    // handle accelerometer ///////////////////////////////////////////////////
    
    private void handleAccelerometer(SensorEvent sensorEvent)
    {
        // keep raw values for heading calculation
        accelX = sensorEvent.values[0];
        accelY = sensorEvent.values[1];
        accelZ = sensorEvent.values[2];

        // adjust axes
        float x = -sensorEvent.values[0];
        float y = -sensorEvent.values[1];
        float z = -sensorEvent.values[2];
        float rotatedX, rotatedY;
        
        // adjust for screen rotation
        if(configuration.mIsLandscapeNatural)
        {
            rotatedX = y;
            rotatedY = -x;
        }
        else
        {
            rotatedX = x;
            rotatedY = y;
        }
        
        // report to native platform
        MurlJniBridge.AccelerometerChanged(nativePlatform, rotatedX, rotatedY, z);
        
        // handle shake
        long curTime = System.currentTimeMillis();
        
        // Shake is sampled at most once per 100 ms. Speed is the change of the summed axes per
        // millisecond, scaled by 10000; e.g. a sum change of 10 over 120 ms gives about 833, above
        // 800, which starts a shake. The first sample compares against time 0 and zeroed values,
        // so its huge interval yields a speed near zero.
        if((curTime - lastAccelerometerTime) > 100)
        {
            long diffTime = (curTime - lastAccelerometerTime);
            lastAccelerometerTime = curTime;
            float speed = Math.abs(x + y + z - (lastX + lastY + lastZ)) / diffTime * 10000;
            
            // A sample below the threshold ends a shake only after the minimum duration enforced
            // in onShakeStop.
            if(speed > 800)
                onShakeStart();
            else onShakeStop();
            
            // The previous values advance only on sampled events, so the next comparison spans the
            // whole interval.
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    // handle heading /////////////////////////////////////////////////////////

    private void handleHeading(SensorEvent sensorEvent)
    {
        float[] magneticField = new float[3];
        float[] accel = new float[3];
        float[] R = new float[9];
        float[] I = new float[9];
        float xUnc, yUnc, zUnc, newNorth;
        
        // The landscape-natural branch applies the same axis swap as handleAccelerometer to both
        // the stored raw acceleration and the magnetic vector, so the azimuth is computed in the
        // rotated frame.
        if(configuration.mIsLandscapeNatural)
        {
            accel[0] = accelY;
            accel[1] = -accelX;
            accel[2] = accelZ;
            magneticField[0] = sensorEvent.values[1];
            magneticField[1] = -sensorEvent.values[0];
            magneticField[2] = sensorEvent.values[2];
        }
        else
        {
            accel[0] = accelX;
            accel[1] = accelY;
            accel[2] = accelZ;
            magneticField[0] = sensorEvent.values[0];
            magneticField[1] = sensorEvent.values[1];
            magneticField[2] = sensorEvent.values[2];
        }

        // getRotationMatrix returns false when the two vectors cannot define an orientation, and
        // the event is then dropped. The acceleration comes from the last accelerometer event,
        // which is why checkListeners registers the accelerometer whenever heading is requested.
        if(SensorManager.getRotationMatrix(R, I, accel, magneticField))
        {
            float[] values = new float[3];
            SensorManager.getOrientation(R, values);
            // The azimuth from getOrientation is in radians between -pi and pi; it is converted to
            // degrees and moved into 0 to 360, e.g. -90 becomes 270.
            newNorth = values[0] * 180.0f / (float) Math.PI;
            if(newNorth < 0)
                newNorth = newNorth + 360.0f;
            // Declination (east positive) is added and the result wrapped once, which covers any
            // declination within plus or minus 360; e.g. azimuth 1 with declination -5 gives -4, then 356.
            newNorth = newNorth + locationDevice.getDeclination();
            if(newNorth > 360.0f)
                newNorth = newNorth - 360.0f;
            else if(newNorth < 0.0f)
                newNorth = newNorth + 360.0f;
            // The uncalibrated values sent on are the magnetic components after any landscape
            // swap.
            xUnc = magneticField[0];
            yUnc = magneticField[1];
            zUnc = magneticField[2];
            // Magnetic north is the same azimuth without the declination that was added to
            // newNorth.
            float magneticNorth = values[0] * 180.0f / (float) Math.PI;
            if(magneticNorth < 0.0f)
                magneticNorth = magneticNorth + 360.0f;
            MurlJniBridge.HeadingChanged(nativePlatform, xUnc, yUnc, zUnc, magneticNorth, newNorth);
        }
    }

    // update auto rotate /////////////////////////////////////////////////////
    
    private void updateAutoRotate()
    {
        // Reads the system auto-rotate switch; a missing setting is treated as enabled (1).
        try
        {
            autoRotate = android.provider.Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            MurlLog.logDebug("Murl", "Auto-rotate Screen from Device Settings: " + autoRotate);
        }
        catch(Settings.SettingNotFoundException e)
        {
            autoRotate = 1;
            MurlLog.logDebug("Murl", "Auto-rotate Screen from Device Settings unavailable");
        }
    }

    // accessors //////////////////////////////////////////////////////////////
    
    public synchronized void setDisplaySurfaceOrientation(int orientation)
    {
        MurlLog.logDebug("Murl", "MurlGLView::SetDisplaySurfaceOrientation(): " + orientation);
        // The value is only stored here; checkListeners turns it into a requested activity
        // orientation on its next run.
        displaySurfaceOrientation = orientation;
    }
    
    public synchronized void setDisplaySurfaceSize(int width, int height)
    {
        MurlLog.logDebug("Murl", "MurlGLView::SetDisplaySurfaceSize(): " + width + "x" + height);
        // Sets the surface buffer to the given size; surfaceChanged then passes the resulting size
        // to the render thread.
        surfaceHolder.setFixedSize(width, height);
    }
    
    // public interface ///////////////////////////////////////////////////////

    public void start(MurlPlatform platform, MurlConfiguration configuration)
    {
        // Must run before the surface, focus, renderer and keyboard methods, which use the render
        // thread created here, and before any JNI forwarding, which needs nativePlatform.
        this.platform = platform;
        nativePlatform = platform.getJniBridge().GetNativePlatform();
        this.configuration = configuration;

        renderThread = new RenderThread(this, platform, configuration);
        renderThread.start();

        // Set focus on the view
        this.clearFocus();
        this.requestFocus();
    }

    /* When active == false, no touch, sensor and location events
     * are passed to the application.
     */
    public synchronized void setActive(boolean f)
    {
        active = f;
    }

    public synchronized void checkListeners(boolean paused, boolean resumed) 
    {
        int newOrientation;
        
        // Requests are read from the native side only while not paused and active; otherwise every
        // request is turned off. The distance filter and accuracy keep their previous values when
        // they are not refreshed.
        if((!paused) && isActive())
        {
            accelerometerRequested = ((accelerometer != null) && MurlJniBridge.IsAccelerometerRequested(nativePlatform));
            gyroscopeRequested = ((gyroscope != null) && MurlJniBridge.IsGyroscopeRequested(nativePlatform));
            headingRequested = ((heading != null) && MurlJniBridge.IsHeadingRequested(nativePlatform));
            locationRequested = (locationDevice.hasProviders() && MurlJniBridge.IsLocationRequested(nativePlatform));
            locationDistanceFilter = MurlJniBridge.GetRequestedLocationDistanceFilter(nativePlatform);
            locationAccuracy = MurlJniBridge.GetRequestedLocationAccuracy(nativePlatform);
        }
        else
        {
            accelerometerRequested = gyroscopeRequested = headingRequested = locationRequested = false;
        }
        
        // always request accelerometer data to calculate heading
        if(headingRequested)
            accelerometerRequested = true;

        // update accelerometer listener
        if(accelerometerRegistered != accelerometerRequested)
        {
            if(accelerometerRequested)
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners(): registering accelerometer");
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
            else
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners(): unregistering accelerometer");
                sensorManager.unregisterListener(this, accelerometer);
            }
            accelerometerRegistered = accelerometerRequested;
        }

        // update gyroscope listener
        if(gyroscopeRegistered != gyroscopeRequested)
        {
            if(gyroscopeRequested)
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners(): registering gyroscope");
                sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            }
            else
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners(): unregistering gyroscope");
                sensorManager.unregisterListener(this, gyroscope);
            }
            gyroscopeRegistered = gyroscopeRequested;
        }

        // update heading listener
        if(headingRegistered != headingRequested)
        {
            if(headingRequested)
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners(): registering heading");
                sensorManager.registerListener(this, heading, SensorManager.SENSOR_DELAY_NORMAL);
            }
            else
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners(): unregistering heading");
                sensorManager.unregisterListener(this, heading);
            }
            headingRegistered = headingRequested;
        }
        
        // update location listener
        if(locationRegistered != locationRequested)
        {
            if(locationRequested)
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners(): registering location");
                locationDevice.registerLocationUpdates(locationDistanceFilter, locationAccuracy);
            }
            else
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners(): unregistering location");
                locationDevice.unregisterLocationUpdates();
            }
            locationRegistered = locationRequested;
        }

        // update orientation listener
        if(paused)
        {
            if(orientationRegistered)
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners():: disable orientation");
                orientationListener.disable();
            }
        }
        else if(resumed)
        {
            if(orientationRegistered
            && orientationListener.canDetectOrientation())
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners():: enable orientation");
                orientationListener.enable();
            }
        }
        else if(orientationRegistered != orientationActive)
        {
            if(orientationActive)
            {
                if(orientationListener.canDetectOrientation())
                {
                    MurlLog.logDebug("Murl", "MurlGLView::CheckListeners():: enable orientation");
                    orientationListener.enable();
                }
            }
            else
            {
                MurlLog.logDebug("Murl", "MurlGLView::CheckListeners():: disable orientation");
                orientationListener.disable();
            }
            // Set even when the device cannot detect orientation, so enabling is not tried again
            // until orientationActive changes.
            orientationRegistered = orientationActive;
        }
        
        // Display orientation bits map to activity orientations: 1 is portrait, 2 landscape, 4
        // reverse portrait and 8 reverse landscape, and any other value falls back to portrait. A
        // request is issued once per change of displaySurfaceOrientation, using the platform
        // stored by start.
        if(lastRequestedOrientation != displaySurfaceOrientation)
        {
            // map display surface orientation to activity screen orientation
            MurlLog.logDebug("Murl", "MurlGLView::CheckListeners():: display surface orientation: " + displaySurfaceOrientation);
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            if(displaySurfaceOrientation == 1)
            {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            else if(displaySurfaceOrientation == 2)
            {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            else if(displaySurfaceOrientation == 4)
            {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            else if(displaySurfaceOrientation == 8)
            {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }

            MurlLog.logDebug("Murl", "MurlGLView::CheckListeners():: setRequestedOrientation " + newOrientation);
            platform.setRequestedOrientation(newOrientation);
            lastRequestedOrientation = displaySurfaceOrientation;
        }
    }
    
    public synchronized boolean isActive()
    {
        return active;
    }
    
    public long getNativePlatform()
    {
        // Not synchronized; zero before start.
        return nativePlatform;
    }
    
    public synchronized void setOrientationActive(boolean active)
    {
        MurlLog.logDebug("Murl", "MurlGLView::SetOrientationActive(): " + active);
        orientationActive = active;
    }
    
    public void exitRenderer()
    {
        renderThread.requestExitAndWait();
    }
    
    public void restartRenderer()
    {
        renderThread.onRestart();
    }
    
    public void startRenderer()
    {
        renderThread.onStart();
    }
    
    public void stopRenderer()
    {
        renderThread.onStop();
    }
    
    public synchronized void announceListeners()
    {
        // Reports which devices init found; does nothing while inactive.
        if(!isActive())
        {
            MurlLog.logDebug("Murl", "MurlGLView::AnnounceListeners(): JNI bridge is not active");
            return;
        }

        MurlJniBridge.SetAccelerometerAvailable(nativePlatform, (accelerometer != null));
        MurlJniBridge.SetGyroscopeAvailable(nativePlatform, (gyroscope != null));
        MurlJniBridge.SetHeadingAvailable(nativePlatform, (heading != null));
        MurlJniBridge.SetLocationAvailable(nativePlatform, locationDevice.hasProviders());
    }
    
    public void onPauseView()
    {
        // Pause stops the renderer first, then releases sensors and location and disables
        // orientation tracking through checkListeners(true, false).
        renderThread.onPause();
        checkListeners(true, false);
    }
    
    public void onResumeView()
    {
        // Resume reverses the order: listeners are restored before the renderer resumes.
        checkListeners(false, true);
        renderThread.onResume();
    }

    public synchronized void onShakeStart()
    {
        // Only the first above-threshold sample of a shake reports a start; later ones are ignored
        // while shakeStartTime is set.
        if(shakeStartTime == 0)
        {
            shakeStartTime = System.currentTimeMillis();
            MurlJniBridge.StartedShaking(nativePlatform);
            MurlLog.logDebug("Murl", "Shake start detected");
        }
    }

    public synchronized void onShakeStop()
    {
        if(shakeStartTime != 0)
        {
            long now = System.currentTimeMillis();
            long duration = now - shakeStartTime;

            // A shake is reported as ended only once it has lasted at least 500 ms, and only on a
            // later quiet sample. E.g. for a shake started at t=1000, a quiet sample at t=1300
            // keeps it going and one at t=1600 ends it.
            if(duration >= 500)
            {
                shakeStartTime = 0;
                MurlJniBridge.StoppedShaking(nativePlatform);
                MurlLog.logDebug("Murl", "Shake stop detected");
            }
        }
    }

    public void onBackPressed()
    {
        if(isActive())
        {
            MurlLog.logDebug("Murl", "MurlGLView::onBackPressed()");
            // The back press is sent as raw button 1, pressed and released at once.
            MurlJniBridge.RawButtonDown(nativePlatform, 1);
            MurlJniBridge.RawButtonUp(nativePlatform, 1);
        }
    }

    public void showKeyboard()
    {
        MurlLog.logDebug("Murl", "MurlGLView::ShowKeyboard() ...");
        // The visibility change is handed to the render thread rather than made here.
        renderThread.setKeyboardVisible();
        MurlLog.logDebug("Murl", "MurlGLView::ShowKeyboard() done");
    }
    public void hideKeyboard()
    {
        MurlLog.logDebug("Murl", "MurlGLView::HideKeyboard() ...");
        renderThread.setKeyboardHidden();
        MurlLog.logDebug("Murl", "MurlGLView::HideKeyboard() done");
    }
    public synchronized void updateLowMemory()
    {
        ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // Native code is told only when the system low-memory flag flips, not on every poll.
        if(info.lowMemory != lowMemory)
        {
            lowMemory = info.lowMemory;
            MurlJniBridge.SetMemoryWarning(nativePlatform, lowMemory);
        }
    }

    // SensorEventListener ////////////////////////////////////////////////////

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
    
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        if(isActive())
        {
            // Events are dispatched by comparing the event's sensor with the sensors found in
            // init; heading events rely on the acceleration stored by earlier accelerometer
            // events.
            if(sensorEvent.sensor == gyroscope)
            {
                handleGyroscope(sensorEvent);
            }
            else if(sensorEvent.sensor == accelerometer)
            {
                handleAccelerometer(sensorEvent);
            }
            else if(sensorEvent.sensor == heading)
            {
                handleHeading(sensorEvent);
            }
        }
    }

    // SurfaceHolder.Callback /////////////////////////////////////////////////
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Surface lifecycle events are only forwarded to the render thread.
        renderThread.onWindowResize(width, height);
    }
    
    public void surfaceCreated(SurfaceHolder holder)
    {
        renderThread.onSurfaceCreated();
    }
    
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        renderThread.onSurfaceDestroyed();
    }
    
    // android View listener //////////////////////////////////////////////////

    // This is called during measure operation.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        MurlLog.logDebug("Murl", "MurlGLView::onMeasure(): w=" + widthMeasureSpec + ", h=" + heightMeasureSpec);
    }
    
    // This is called during layout when the size of this view has changed.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        MurlLog.logDebug("Murl", "MurlGLView::onLayout(): l=" + left + " r=" + right + " t=" + top + " b=" + bottom);
    }
    
    // This is called when the window containing has gained or lost focus.
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        MurlLog.logDebug("Murl", "MurlGLView::onWindowFocusChanged() " + hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus is passed to the render thread, and the auto-rotate setting is read again because
        // it may have changed while the window was unfocused.
        renderThread.onWindowFocusChanged(hasWindowFocus);
        updateAutoRotate();
    }
    
    // This is called when this view is detached from a window.
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    // input listener /////////////////////////////////////////////////////////

    // Forwards the enter and delete keys to the application.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg)
    {
        MurlLog.logDebug("Murl", "MurlGLView::onKeyUp(), key=" + keyCode + " event=" + msg.toString());
        // Key codes are forwarded only while active, and returning false in every case leaves the
        // event to normal handling.
        if(isActive())
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_DEL:
                    MurlJniBridge.KeyboardInputCode(nativePlatform, keyCode);
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    MurlJniBridge.KeyboardInputCode(nativePlatform, keyCode);
                    break;
            }
        }
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        MurlLog.logDebug("Murl", "MurlGLView::onKeyDown(), key=" + keyCode + " event=" + event.toString());
        // Key-down events are only logged and left unhandled.
        return false;
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        MurlLog.logDebug("Murl", "MurlGLView::onKeyPreIme(), key=" + keyCode);
        // Back reaches this method before the IME. The release triggers onBackPressed, and while
        // the input connection is active both down and up are consumed so the IME does not also
        // act on them.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(event.getAction() == KeyEvent.ACTION_UP)
                onBackPressed();
            
            if(inputConnection != null && inputConnection.getActive())
                return true;
        }
        return false;
    }
    
    @Override
    public boolean onCheckIsTextEditor()
    {
        MurlLog.logDebug("Murl", "MurlGLView::onCheckIsTextEditor()");
        // Returning true marks the view as a text editor so an IME can attach.
        return true;
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        MurlLog.logDebug("Murl", "MurlGLView::onCreateInputConnection()");
        // One connection is created and then returned for every later IME session.
        if(inputConnection == null)
            inputConnection = new MurlKeyInputConnection(this, false);
        
        // Each new IME connection asks the render thread for a keyboard toggle.
        renderThread.requestKeyboardToggle();

        // set enter key action
        outAttrs.imeOptions &= ~EditorInfo.IME_MASK_ACTION;
        // Only the action bits are cleared, so other IME options are kept; the stored action is
        // then added and the fullscreen extract UI is turned off. imeAction is already limited to
        // the action bits by setKeyboardImeAction.
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | imeAction;

        // set inputType according to edit line attribute
        outAttrs.inputType = inputType;
        
        // return stored input connection
        return inputConnection;
    }

    public void setKeyboardImeAction(int imeAction)
    {
        // Keeps only the action bits, then restarts input every time so onCreateInputConnection
        // runs again with the new action.
        this.imeAction = imeAction & EditorInfo.IME_MASK_ACTION;
        InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(mgr != null)
        {
            // restart input method
            mgr.restartInput(this);
        }
    }
    
    public void setKeyboardInputType(int inputType)
    {
        // update line attribute if it has changed
        if(inputType != this.inputType)
        {
            // Unlike the IME action, input is restarted only when the type actually changes.
            this.inputType = inputType;
            InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(mgr != null)
            {
                // restart input method
                mgr.restartInput(this);
            }
        }
    }
}
