package at.ixrelix.murl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Render thread that owns the EGL display, context and surfaces and drives the native engine
 * through MurlJniBridge. All state flags are guarded by this object's monitor. Callbacks from
 * other threads set flags and call notifyAll, and runLocked acts on them.
 */
class RenderThread extends Thread
{
  MurlGLView view;
  MurlConfiguration configuration;
  long nativePlatform;
  /**
   * Static, so it is shared by all instances: a second RenderThread blocks in run() until the
   * first has left runLocked.
   */
  private static final Semaphore runPermit = new Semaphore(1);
  
  private boolean engineReady;
  private boolean running;
  private boolean windowReady;
  private boolean eglSurfaceCreated;
  private boolean sizeChanged;
  private boolean stopped;
  private boolean suspended;
  private boolean pauseRequested;
  private boolean paused;
  private boolean hasFocus;
  private boolean surfaceCreated;
  private boolean sizeValid;
  private boolean contextReady;
  private boolean drawing;
  private boolean keyboardToggle;
  private boolean keyboardVisible;
  private boolean keyboardTransition;
  private boolean engineStarted;

  private int width;
  private int height;
  MurlPlatform platform;

  private int glVersion;
  private int antialiasSamples;

  EGL10 egl;
  EGLDisplay eglDisplay;
  EGLConfig eglConfig;
  EGLSurface windowSurface;
  EGLSurface offscreenSurface;
  EGLSurface currentSurface;
  EGLContext eglContext;

  Bitmap offscreenBitmap;
  boolean hasOffscreenSurface;

  RenderThread(MurlGLView view_, MurlPlatform platform_, MurlConfiguration configuration_)
  {
    platform = platform_;
    // The native platform handle is fetched once and passed to every bridge call on this thread.
    nativePlatform = platform.getJniBridge().GetNativePlatform();
    view = view_;
    configuration = configuration_;

    engineReady = false;
    running = false;
    windowReady = false;
    eglSurfaceCreated = false;
    sizeChanged = false;
    stopped = false;
    suspended = false;
    pauseRequested = false;
    paused = false;
    hasFocus = false;
    surfaceCreated = false;
    sizeValid = false;
    contextReady = false;
    drawing = false;
    keyboardToggle = false;
    engineStarted = false;
    
    width = 0;
    height = 0;
    
    glVersion = 0;
    // 1 means no multisampling, and selects the fallback tables from index 1.
    antialiasSamples = 1;
    
    setName("GLThread");
  }

  /**
   * Returns 0 when the query fails, which cannot be told apart from an attribute whose value is 0.
   */
  private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
  {
    int[] value = new int[1];
    if (egl.eglGetConfigAttrib(display, config, attribute, value))
    {
   	  return value[0];
    }
    return 0;
  }

  /**
   * Copies the chosen config's channel, depth and stencil sizes into the configuration that is
   * passed to the native platform.
   */
  private void storeDisplayBits(EGL10 egl, EGLDisplay display, EGLConfig config)
  {
    int redBits = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
    int greenBits = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
    int blueBits = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
    int alphaBits = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
    int depthBits = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
    int stencilBits = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);

    configuration.mDisplaySurfaceRedBits = redBits;
    configuration.mDisplaySurfaceGreenBits = greenBits;
    configuration.mDisplaySurfaceBlueBits = blueBits;
    configuration.mDisplaySurfaceAlphaBits = alphaBits;
    configuration.mDisplaySurfaceDepthBits = depthBits;
    configuration.mDisplaySurfaceStencilBits = stencilBits;
  }
  
  private void logConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
  {
    int renderableType = getConfigAttrib(egl, display, config, EGL10.EGL_RENDERABLE_TYPE);
    int bufferSize = getConfigAttrib(egl, display, config, EGL10.EGL_BUFFER_SIZE);
    int level = getConfigAttrib(egl, display, config, EGL10.EGL_LEVEL);
    int nativeVisualType = getConfigAttrib(egl, display, config, EGL10.EGL_NATIVE_VISUAL_TYPE);
    int transparentType = getConfigAttrib(egl, display, config, EGL10.EGL_TRANSPARENT_TYPE);
    int configId = getConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_ID);
    int caveat = getConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_CAVEAT);
    int nativeRenderable = getConfigAttrib(egl, display, config, EGL10.EGL_NATIVE_RENDERABLE);
    int sampleBuffers = getConfigAttrib(egl, display, config, EGL10.EGL_SAMPLE_BUFFERS);
    int numSamples = getConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES);
    int surfaceType = getConfigAttrib(egl, display, config, EGL10.EGL_SURFACE_TYPE);
    int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
    int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
    int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
    int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
    int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
    int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
    
    String s = "";
    s+=" rt="+renderableType;
    s+=" bs="+bufferSize;
    s+=" lv="+level;
    s+=" nv="+nativeVisualType;
    s+=" tt="+transparentType;
    s+=" id="+configId;
    s+=" cc="+caveat;
    s+=" nr="+nativeRenderable;
    s+=" sb="+sampleBuffers;
    s+=" ns="+numSamples;
    s+=" st="+surfaceType;
    s+=" d="+depth;
    s+=" s="+stencil;
    s+=" r="+red;
    s+=" g="+green;
    s+=" b="+blue;
    s+=" a="+alpha;
    MurlLog.logDebug("Murl", s);
  }
  
  /**
   * Full engine life cycle on this thread: EGL setup, engine creation and init, the render and
   * state loop, and teardown. An early return from setup skips the teardown.
   */
  private void runLocked() throws InterruptedException
  {
    boolean ret;
    running = true;
    MurlLog.logDebug("Murl", "MurlGLThread::RunLocked() ...");

    // We init EGL and the engine only once the view has its size.
    // The engine's display surface configuration is only known after the
    // engine has been created, so if it differs from the EGL config chosen
    // here, the EGL context is recreated with the engine's values.
    MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): wait for view size ...");
    // Blocks until the view has a size. Nothing EGL-related exists before this returns.
    configuration.WaitForViewSize();
    MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): wait for view size done");
    
    // The platform start is always a virgin start.
    glVersion = 0;
    antialiasSamples = 1;

    // The egl setup at this point will use "best guess" colors.
    ret = CreateEglContext();
    if (ret == false)
    {
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): CreateEglContext() failed");
      return;
    }

    // Runs after a context is current, so the native side sees a usable GL state.
    ret = (MurlJniBridge.InitNativePlatform(nativePlatform, configuration) != 0);
    if (ret == false)
    {
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.InitNativePlatform() failed");
      return;
    }

    view.setActive(true);
    view.announceListeners();

    // Captured before CreateEngine so a size chosen by the engine can be detected afterwards.
    int refDisplaySurfaceWidth = configuration.mDisplaySurfaceWidth;
    int refDisplaySurfaceHeight = configuration.mDisplaySurfaceHeight;

    ret = (MurlJniBridge.CreateEngine(nativePlatform, glVersion) != 0);
    if (ret == false)
    {
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.CreateEngine() failed");
      return;
    }

    // Read back the display surface size selected by the engine and push
    // it to the view if it differs from the reference size.
    configuration.mDisplaySurfaceWidth = MurlJniBridge.GetDisplaySurfaceWidth(nativePlatform);
    configuration.mDisplaySurfaceHeight = MurlJniBridge.GetDisplaySurfaceHeight(nativePlatform);

    if ((refDisplaySurfaceWidth != configuration.mDisplaySurfaceWidth) || (refDisplaySurfaceHeight != configuration.mDisplaySurfaceHeight))
    {
      MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): selected display surface size changed from " + refDisplaySurfaceWidth + "x" + refDisplaySurfaceHeight + " to " + configuration.mDisplaySurfaceWidth + "x" + configuration.mDisplaySurfaceHeight);

      // push the new size to the view on the UI thread.
      view.post(new Runnable(){

        @Override
        public void run()
        {
          view.setDisplaySurfaceSize(configuration.mDisplaySurfaceWidth, configuration.mDisplaySurfaceHeight);
        }
        
      });

    }

    // The engine is now created, so we are now able to ask it for its EGL needs and adapt our stored egl config to this needs.
    
    final int engineGlVersion = MurlJniBridge.GetGlEsVersion(nativePlatform);
    final int engineAntialiasSamples = MurlJniBridge.GetNumberOfAntialiasSamples(nativePlatform);

    // An engine GL version of 0 accepts whatever context exists. Any other mismatch forces a full
    // context rebuild. For example, the first pass yields glVersion 20 with 1 sample. If the
    // engine then asks for 4 samples, the context is rebuilt, and index 0 of the table becomes
    // eligible.
    if (((engineGlVersion == 0) || (engineGlVersion == glVersion)) && (engineAntialiasSamples == antialiasSamples))
    {
      // everything as expected
    }
    else
    {
      // recreate the context in order to enable the new settings.
      MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): config changed, recreating context (version:"+engineGlVersion+", samples:"+engineAntialiasSamples+")");
      ret = DestroyEglContext();
      if (ret == false)
      {
        MurlLog.logError("Murl", "MurlGLThread::RunLocked(): DestroyEglContext() failed");
        return;
      }
      glVersion = engineGlVersion;
      antialiasSamples = engineAntialiasSamples;
      ret = CreateEglContext();
      if (ret == false)
      {
        MurlLog.logError("Murl", "MurlGLThread::RunLocked(): CreateEglContext() failed");
        return;
      }
      // a context has been recreated, so we have to update the
      // platforms config for this change.
      ret = (MurlJniBridge.SetNativeBackBufferConfig(nativePlatform, configuration) != 0);
      if (ret == false)
      {
        MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.SetNativeBackBufferConfig() failed");
        return;
      }
    }
    
    ret = (MurlJniBridge.InitEngine(nativePlatform) != 0);
    if (ret == false)
    {
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.InitEngine() failed");
      return;
    }
    
    // With an offscreen surface, the context already has a drawable and the engine can start now.
    // Otherwise the start happens in the loop after the first window surface is created.
    if (hasOffscreenSurface)
    {
      ret = MurlJniBridge.StartEngine(nativePlatform) != 0;
      if (ret == false)
      {
        MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.StartEngine() failed");
        return;
      }
      engineStarted = true;
    }
    else
    {
      // without an offscreen surface, delay the start until we actually have a window.
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): no offscreen surface, delaying engine start");
    }
    // get the configuration from the engine.
    MurlJniBridge.GetNativePlatformConfig(nativePlatform, configuration);

    MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): dump config");
    configuration.DumpConfig();

    MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): checking listeners");
    view.checkListeners(false, false);

    // make our surface view visible.
    MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): bring view to front ...");
    view.post(new Runnable(){

      @Override
      public void run()
      {
        MurlLog.logDebug("Murl", "MurlGLThread::RunLocked()::Runnable(): bring view to front ...");
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        view.requestFocus();
        MurlLog.logDebug("Murl", "MurlGLThread::RunLocked()::Runnable(): bring view to front done");
      }
    
    });
    MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): bring view to front done");
    
    // the engine is online now, so raise the priority of the thread.
    setPriority(MAX_PRIORITY);
    
    // Until this is true, onStart, onStop, onPause and onResume only record the request flags
    // and do not wait. The loop that answers them is not running yet.
    synchronized(this)
    {
      engineReady = true;
    }

    while (running)
    {
      // One pass handles, in order: surface creation, surface destruction, pause, suspend, resume,
      // continue and keyboard. It then waits if rendering is not allowed.
      synchronized(this)
      {
        // create the window surface when the window becomes ready or its size changed.
        if ( ((eglSurfaceCreated==false) && (windowReady==true)) || ((eglSurfaceCreated==true) && (sizeChanged==true)) )
        {
          MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): CreateEglSurface() ..., w="+width+" h="+height);
          // CreateEglSurface destroys any existing window surface first. The same path therefore
          // serves both first creation and recreation after a resize.
          ret = CreateEglSurface();
          if (ret == false)
          {
            MurlLog.logError("Murl", "MurlGLThread::RunLocked(): CreateEglSurface() failed");
            running=false;
            break;
          }
          MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): CreateEglSurface() done");
          
          if (engineStarted == false)
          {
            MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): performing delayed engine start ...");
            ret = MurlJniBridge.StartEngine(nativePlatform) != 0;
            if (ret == false)
            {
              MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.StartEngine() failed");
              running=false;
              break;
            }
            MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): performing delayed engine start done");
            engineStarted = true;
          }
          
          if (MurlJniBridge.Resize(nativePlatform, width, height) == 0)
          {
            MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Resize() failed");
            running=false;
            break;
          }

          // Without offscreen support, resume and continue were deferred by the checks below. They
          // are applied here now that a drawable exists.
          if (hasOffscreenSurface == false)
          {
            // handle delayed resume here
            if ( (suspended==true) && (stopped==false) )
            {
              MurlLog.logError("Murl", "MurlGLThread::RunLocked(): no offscreen surface, trigger delayed resume");
              if (MurlJniBridge.ResumeEngine(nativePlatform) == 0)
              {
                MurlLog.logError("Murl", "MurlJniBridge.Resume() failed");
                running=false;
                break;
              }
              suspended=false;
              MurlLog.logError("Murl", "MurlGLThread::RunLocked(): trigger delayed resume done");
            }
            
            // handle delayed continue here
            if ( (paused==true) && (pauseRequested==false) )
            {
              MurlLog.logError("Murl", "MurlGLThread::RunLocked(): no offscreen surface, trigger delayed continue");
              if (MurlJniBridge.ContinueEngine(nativePlatform) == 0)
              {
                MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Continue() failed");
                running=false;
                break;
              }
              paused=false;
              MurlLog.logError("Murl", "MurlGLThread::RunLocked(): trigger delayed continue done");
            }
          }
          
          // Without offscreen support, paused and suspended are cleared here. If pauseRequested or
          // stopped is still set, the checks below issue pause or suspend again in this same pass.
          // With an offscreen surface they stay, so the checks below resume or continue the engine.
          eglSurfaceCreated=true;
          sizeChanged=false;
          if (hasOffscreenSurface == false)
          {
            paused=false;
            suspended=false;
          }
          notifyAll();
        }
        
        // Without an offscreen surface, the engine is suspended before its only surface goes away.
        // stopped is forced true, so it stays suspended until onStart clears it.
        if ( (eglSurfaceCreated==true) && (windowReady==false) )
        {
          MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): DestroyEglSurface() ...");
          
          if (hasOffscreenSurface == false)
          {
            if (suspended==false)
            {
              MurlLog.logError("Murl", "MurlGLThread::RunLocked(): no offscreen surface, trigger immediate suspend");
              if (MurlJniBridge.SuspendEngine(nativePlatform) == 0)
              {
                MurlLog.logError("Murl", "MurlJniBridge.Suspend() failed");
                running=false;
                break;
              }
              suspended=true;
              MurlLog.logError("Murl", "MurlGLThread::RunLocked(): trigger immediate suspend done");
            }
            // as soon as we have to destroy our surface, we are stopping immediately.
            stopped = true;
          }
          
          ret = destroyEglSurface();
          if (ret == false)
          {
            MurlLog.logError("Murl", "MurlGLThread::RunLocked(): DestroyEglSurface() failed");
            running=false;
            break;
          }
          MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): DestroyEglSurface() done");
          eglSurfaceCreated=false;
          // onSurfaceDestroyed() may wait for eglSurfaceCreated==false.
          notifyAll();
        }
        
        if ( (paused==false) && (pauseRequested==true) )
        {
          // Pause is handled before suspend in the same pass, so a pause and stop requested
          // together are both issued before any resume or continue.
          MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Pause() ...");
          // ask the engine to pause
          if (MurlJniBridge.PauseEngine(nativePlatform) == 0)
          {
            MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Pause() failed");
            running=false;
            break;
          }
          paused=true;
          // onPause() may be waiting for this flag to be set.
          notifyAll();
          MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Pause() done");
        }

        if ( (suspended==false) && (stopped==true) )
        {
          MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Suspend() ...");
          if (currentSurface==windowSurface)
          {
            MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Suspend(), window surface");
          }
          else
          {
            MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Suspend(), offscreen surface");
          }
          // ask the engine to freeze
          if (MurlJniBridge.SuspendEngine(nativePlatform) == 0)
          {
            MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Suspend() failed");
            running=false;
            break;
          }
          suspended=true;
          // onStop() may be waiting for this flag to be set.
          notifyAll();
          MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Suspend() done");
        }

        // Without an offscreen surface, the resume is left to the surface-creation step, so the
        // engine never resumes without a drawable.
        if ( (suspended==true) && (stopped==false) )
        {
          if (hasOffscreenSurface == true)
          {
            MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Resume() ...");
            if (currentSurface==windowSurface)
            {
              MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Resume(), window surface");
            }
            else
            {
              MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Resume(), offscreen surface");
            }
            if (MurlJniBridge.ResumeEngine(nativePlatform) == 0)
            {
              MurlLog.logError("Murl", "MurlJniBridge.Resume() failed");
              running=false;
              break;
            }
            suspended=false;
            // wake all threads which may wait for that resume() event.
            notifyAll();
            MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Resume() done");
          }
          else
          {
            // the resume is done once the window surface has been created.
            MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): no offscreen surface, delay resume");
          }
        }
        
        if ( (paused==true) && (pauseRequested==false) )
        {
          if (hasOffscreenSurface == true)
          {
            MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Continue() ...");
            if (MurlJniBridge.ContinueEngine(nativePlatform) == 0)
            {
              MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Continue() failed");
              running=false;
              break;
            }
            paused=false;
            // wake all threads which may wait for that continue() event.
            notifyAll();
            MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.Continue() done");
          }
          else
          {
            // the continue is done once the window surface has been created.
            MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): no offscreen surface, delay continue");
          }
        }

        // Set keyboard state
        if (view.inputConnection != null)
        {
          // While a show or hide is in flight, no new one is issued. The flag is cleared by the
          // ResultReceiver callback, or at once if the IMM call returns false.
          if (keyboardTransition == false)
          {
            boolean showKeyboard = false;
            boolean hideKeyboard = false;
            if (keyboardToggle == true)
            {
              if (keyboardVisible == true)
              {
                showKeyboard = true;
              }
              else
              {
                hideKeyboard = true;
              }
              keyboardToggle = false;
            }
            // With focus, the keyboard is driven to match keyboardVisible against the connection's
            // active state. Without focus, it can only be hidden.
            if (hasFocus == true)
            {
              if ( (keyboardVisible == true) && (view.inputConnection.getActive() == false) )
              {
                showKeyboard = true;
              }
              else if ( (keyboardVisible == false) && (view.inputConnection.getActive() == true) )
              {
                hideKeyboard = true;
              }
            }
            else
            {
              if ( (keyboardVisible == true) && (view.inputConnection.getActive() == true) )
              {
                hideKeyboard = true;
              }
            }
            if (showKeyboard == true)
            {
              showKeyboard();
            }
            if (hideKeyboard == true)
            {
              hideKeyboard();
              platform.getMurlActivity().applyImmersiveMode();
            }
          }
        }
        
        // if we are not allowed to render now, wait
        // until one of these conditions changes.
        if ( ((paused==true) || (suspended==true) || (surfaceCreated==false) || (contextReady==false)) && (running==true) )
        {
          MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): wait(): p="+paused+" f="+hasFocus+" s="+surfaceCreated+" c="+contextReady+" r="+running);
          // wait() releases this monitor. Any notifyAll from a lifecycle or surface callback wakes
          // the loop so it re-evaluates all flags.
          wait();
          MurlLog.logDebug("Murl", "MurlGLThread::RunLocked(): wait() done");
        }
        
        // leave the loop if we were asked to stop.
        if (running == false)
        {
          break;
        }
      }
      
      // note that we do the following things also while we do not have the surface focus.
      view.onShakeStop();
      view.updateLowMemory();

      if (canRender())
      {
        view.checkListeners(false, false);
          
        // drawing brackets the frame so onSurfaceDestroyed can wait for it. The frame itself runs
        // outside the lock, so callbacks are not blocked during rendering.
        synchronized(this)
        {
          drawing = true;
        }
        
        // A failed step does not skip the rest of the frame. The loop exits when running is next
        // checked.
        ret = MurlJniBridge.BeginFrame(nativePlatform) != 0;
        if (ret == false)
        {
          MurlLog.logError("Murl", "MurlGLThread::RunLocked(): BeginFrame() failed");
          running = false;
        }

        ret = swapBuffers();
        if (ret == false)
        {
          MurlLog.logError("Murl", "MurlGLThread::RunLocked(): SwapBuffers() failed");
          running = false;
        }
        
        // get and handle messages from engine
        ret = MurlJniBridge.EndFrame(nativePlatform) != 0;
        if (ret == false)
        {
          // dont generate a log entry here, since the engine may state with the
          // EndFrame call that we are done with running.
          running = false;
        }
        
        synchronized(this)
        {
          drawing = false;
          notifyAll();
        }
      }
    }

    // at this point we are terminating and we need to explicitly
    // release the engine, the surfaces and the context.

    ret = MurlJniBridge.StopEngine(nativePlatform) != 0;
    if (ret == false)
    {
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.StopEngine() failed");
    }
    ret = MurlJniBridge.DeInitEngine(nativePlatform) != 0;
    if (ret == false)
    {
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.DeInitEngine() failed");
    }
    ret = MurlJniBridge.DestroyEngine(nativePlatform) != 0;
    if (ret == false)
    {
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.DestroyEngine() failed");
    }
    view.setActive(false);
    
    ret = MurlJniBridge.DeInitNativePlatform(nativePlatform) != 0;
    if (ret == false)
    {
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): MurlJniBridge.DeInitNativePlatform() failed");
    }
    
    // EGL objects are released only after the engine and the native platform are shut down. The
    // context therefore stays alive during the whole engine teardown.
    ret = destroyEglSurface();
    if (ret == false)
    {
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): DestroyEglSurface() failed");
    }
    
    ret = DestroyEglContext();
    if (ret == false)
    {
      MurlLog.logError("Murl", "MurlGLThread::RunLocked(): DestroyEglContext() failed");
    }

    // The window surface is gone and the loop no longer answers, so waiters for the surface's
    // destruction are released and later lifecycle calls only record their request.
    synchronized(this)
    {
      eglSurfaceCreated = false;
      engineReady = false;
      notifyAll();
    }
    
    MurlLog.logDebug("Murl", "MurlGLThread::RunLocked() done");
  }

  /**
   * Read under the monitor because the flags are written by other threads.
   */
  private boolean canRender()
  {
    synchronized(this)
    {
      return eglSurfaceCreated && contextReady && !paused && !suspended;
    }
  }

  /**
   * Picks a GLES version and config, creates the context and an optional 16x16 offscreen surface,
   * and makes the context current. The display is initialised again on every call.
   */
  private boolean CreateEglContext()
  {
    // index of the first config to try in the fallback tables;
    // the multisampled config at index 0 is skipped if no antialiasing is wanted.
    int firstConfigIndex;
    // For example, antialiasSamples 1 starts at index 1 (RGBA8, depth 16, stencil 8, no
    // multisampling). A value of 4 starts at index 0 and asks for 4 samples.
    if (antialiasSamples <= 1)
    {
      MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): Disabling multisample configuration");
      firstConfigIndex = 1;
    }
    else
    {
      MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): Enabling multisample configuration with "+antialiasSamples+" samples");
      firstConfigIndex = 0;
    }

    // only a depth buffer, no multisampling; null terminated.
    int[][] eglConfigsNoMS = {
      { EGL10.EGL_DEPTH_SIZE, 16,
        EGL10.EGL_NONE },
      null };

    // from full rgba with multisampling down to a cheap config; null terminated.
    int[][] eglConfigs = {
      { EGL10.EGL_DEPTH_SIZE, 16,
        EGL10.EGL_RED_SIZE, 8,
        EGL10.EGL_GREEN_SIZE, 8,
        EGL10.EGL_BLUE_SIZE, 8,
        EGL10.EGL_ALPHA_SIZE, 8,
        EGL10.EGL_STENCIL_SIZE, 8,
        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL10.EGL_SAMPLE_BUFFERS, 1,
        EGL10.EGL_SAMPLES, antialiasSamples,
        EGL10.EGL_NONE },
      { EGL10.EGL_DEPTH_SIZE, 16,
        EGL10.EGL_RED_SIZE, 8,
        EGL10.EGL_GREEN_SIZE, 8,
        EGL10.EGL_BLUE_SIZE, 8,
        EGL10.EGL_ALPHA_SIZE, 8,
        EGL10.EGL_STENCIL_SIZE, 8,
        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL10.EGL_NONE },
      { EGL10.EGL_DEPTH_SIZE, 16,
        EGL10.EGL_RED_SIZE, 8,
        EGL10.EGL_GREEN_SIZE, 8,
        EGL10.EGL_BLUE_SIZE, 8,
        EGL10.EGL_STENCIL_SIZE, 8,
        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL10.EGL_NONE },
      { EGL10.EGL_DEPTH_SIZE, 16,
        EGL10.EGL_STENCIL_SIZE, 8,
        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL10.EGL_NONE },
      { EGL10.EGL_DEPTH_SIZE, 16,
        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL10.EGL_NONE },
      null };

    // one fallback table per entry of renderSpec.
    int[][][] fallbackTable = { eglConfigs, eglConfigsNoMS, eglConfigs };

    int[][] configSpec;

    int[] renderSpec = {
        20, 11, 30
      };

    // The ES 1.1 table has no multisampled entry, so it always starts at 0. The other two skip
    // their multisample entry when antialiasSamples is 1 or less.
    int[] fallbackIndex = { firstConfigIndex, 0, firstConfigIndex };

    int selectedFallbackIndex;

    egl = (EGL10) EGLContext.getEGL();

    eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    int eglMajorVersionNumber[] = new int[2];
    egl.eglInitialize(eglDisplay, eglMajorVersionNumber);

    int numConfigs[] = new int[1];
    egl.eglGetConfigs(eglDisplay, null, 0, numConfigs);

    MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): total # of configs: " + numConfigs[0]);
    EGLConfig[] allConfigs = null;

    if (numConfigs[0] > 0)
    {
      allConfigs = new EGLConfig[numConfigs[0]];
      egl.eglGetConfigs(eglDisplay, allConfigs, numConfigs[0], numConfigs);

      for(int i=0;i<numConfigs[0];i++)
      {
        EGLConfig c = allConfigs[i];
        logConfig(egl,eglDisplay,c);

      }
    }

    eglContext = null;
    // Stops at the first entry that yields a context, in the order 20, 11, 30. So with glVersion
    // 0, ES 3.0 is only tried after ES 2.0 and ES 1.1 both fail. With glVersion 30, entries 20 and
    // 11 are skipped. If a requested 20 fails, glVersion has already been reset to 0, so 11 and
    // then 30 are tried next.
    for (int defConfigIndex = 0; (defConfigIndex < renderSpec.length) && (eglContext == null); ++defConfigIndex)
    {
      int renderVersion = renderSpec[defConfigIndex];
      selectedFallbackIndex = fallbackIndex[defConfigIndex];
      configSpec = fallbackTable[defConfigIndex];

      // if glVersion is already set, only try that version.
      if ( (glVersion == 0) || (glVersion == renderVersion) )
      {
        // Versions are encoded as major*10+minor. For example, 20 gives 2.0, 11 gives 1.1 and 30
        // gives 3.0. Only the major part goes into EGL_CONTEXT_CLIENT_VERSION.
        int major = renderVersion / 10;
        int minor = renderVersion % 10;
        String renderEsVersionString =major+"."+minor;
        
        // the gl version is unset until a context has been created.
        glVersion = 0;

        // try the fallback configs starting with the selected one
        for (int i = selectedFallbackIndex; (eglContext == null) && (configSpec[i] != null); ++i)
        {
          MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): Trying to choose GLES "+renderEsVersionString+" config #"+i);

          // The first call, with no array, only counts the matches. The second fills an array of
          // that size. configs[0] is the first config in EGL's sort order.
          egl.eglChooseConfig(eglDisplay,configSpec[i],null,0,numConfigs);
          MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): # configs: " + numConfigs[0]);

          // Get all matching configurations
          EGLConfig[] configs = new EGLConfig[numConfigs[0]];
          egl.eglChooseConfig(eglDisplay,configSpec[i],configs,numConfigs[0],numConfigs);

          for(int j=0;j<numConfigs[0];j++)
          {
            EGLConfig c = configs[j];
            logConfig(egl,eglDisplay,c);

          }

          if (numConfigs[0] > 0)
          {
            MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): Using GLES "+renderEsVersionString + " config");
            eglConfig = configs[0];

            int contextAttribs[] = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, major,
                EGL14.EGL_NONE };

            eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
            if (eglContext != null)
            {
              MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): Created GLES "+renderEsVersionString+" context");

              // store the display bits for the native platform config.
              storeDisplayBits(egl, eglDisplay, eglConfig);

              logConfig(egl,eglDisplay,eglConfig);

              glVersion = renderVersion;
            }
          }
        }
      }
    }

    boolean ok;
    if (eglContext == null)
    {
      MurlLog.logError("Murl", "MurlGLThread::CreateEglContext(): Failed to create GLES context");
      glVersion = 0;
      ok = false;
    }
    else
    {
      // create a small offscreen surface, so the context can be made
      // current before the window surface exists.
      final int[] attrib_list = {
          EGL10.EGL_WIDTH, 16,
          EGL10.EGL_HEIGHT, 16,
          EGL10.EGL_NONE
      };
      // This flag steers the whole state machine. Without an offscreen surface, engine start,
      // resume and continue are all held back until a window surface exists.
      hasOffscreenSurface=false;
      // use pbuffer render target
      offscreenSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, attrib_list);
      if (offscreenSurface != EGL10.EGL_NO_SURFACE)
      {
        MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): Have offscreen pbuffer surface");
        hasOffscreenSurface=true;
      }
      else
      {
        MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): No pbuffer offscreen surface, trying pixmap surface");
        // try a pixmap render target as a fallback.
        offscreenBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // The pixmap is backed by a 16x16 ARGB bitmap. The field keeps that bitmap referenced for
        // as long as the surface uses it.
        offscreenSurface = egl.eglCreatePixmapSurface(eglDisplay, eglConfig, offscreenBitmap, attrib_list);
        if (offscreenSurface != EGL10.EGL_NO_SURFACE)
        {
          MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): Have offscreen pixmap surface");
          hasOffscreenSurface=true;
        }
        else
        {
          MurlLog.logDebug("Murl", "MurlGLThread::CreateEglContext(): No pixmap offscreen surface, using delay fallback");
          offscreenBitmap = null;
        }
      }
      // the offscreen surface is always the current one until we have the window surface ready.
      currentSurface = offscreenSurface;
      // With neither pbuffer nor pixmap, the context is released from this thread and GL calls
      // have no target until CreateEglSurface runs.
      if (currentSurface != EGL10.EGL_NO_SURFACE)
      {
        egl.eglMakeCurrent(eglDisplay, currentSurface, currentSurface, eglContext);
      }
      else
      {
        // leave context without drawable surface
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      }
      // now the context is ready.
      contextReady = true;
      // contextReady does not mean a drawable exists. canRender also requires eglSurfaceCreated.
      ok = true;
    }
    return ok;
  }

  /*
   *  creates the window surface and makes it current.
   */
  private boolean CreateEglSurface()
  {
    GL10 gl;
    boolean ok;

    if (eglContext == null)
    {
      MurlLog.logError("Murl", "MurlGLThread::CreateEglSurface(): No context available");
      ok = false;
    }
    else
    {
      // destroy a previous window surface before creating a new one.
      destroyEglSurface();

      MurlLog.logDebug("Murl", "MurlGLThread::CreateEglSurface(): eglCreateWindowSurface() ...");
      windowSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, view.surfaceHolder, null);
      if (windowSurface == EGL10.EGL_NO_SURFACE)
      {
        MurlLog.logDebug("Murl", "MurlGLThread::CreateEglSurface(): eglCreateWindowSurface() failed");
      }
      else
      {
        MurlLog.logDebug("Murl", "MurlGLThread::CreateEglSurface(): eglCreateWindowSurface() done");
      }
      // glFinish completes pending GL work before the current surface changes.
      gl = (GL10) eglContext.getGL();
      gl.glFinish();
      currentSurface = windowSurface;
      egl.eglMakeCurrent(eglDisplay, currentSurface, currentSurface, eglContext);
      MurlLog.logDebug("Murl", "MurlGLThread::CreateEglSurface(): Vendor=" + gl.glGetString(GL10.GL_VENDOR));
      MurlLog.logDebug("Murl", "MurlGLThread::CreateEglSurface(): Renderer=" + gl.glGetString(GL10.GL_RENDERER));
      MurlLog.logDebug("Murl", "MurlGLThread::CreateEglSurface(): Version=" + gl.glGetString(GL10.GL_VERSION));
      MurlLog.logDebug("Murl", "MurlGLThread::CreateEglSurface(): Extensions=" + gl.glGetString(GL10.GL_EXTENSIONS));
      ok = true;
    }
    return ok;
  }

  /**
   * windowReady requires both a created surface and a non-zero size. Each callback checks the
   * other's flag.
   */
  public void onSurfaceCreated()
  {
    synchronized(this)
    {                        
      MurlLog.logDebug("Murl", "MurlGLThread::surfaceCreated() ...");
      surfaceCreated = true;
      // the window is ready once the size is valid too.
      if (sizeValid == true)
      {
        windowReady = true;
        notifyAll();
      }
      MurlLog.logDebug("Murl", "MurlGLThread::surfaceCreated() done");
    }
  }

  /**
   * Acts only when the size actually changes. For example, 1080x0 clears sizeValid and
   * windowReady. A later 1080x1920 sets sizeChanged, and sets windowReady if the surface already
   * exists.
   */
  public void onWindowResize(int w,int h)
  {
    synchronized(this)
    {
      MurlLog.logDebug("Murl", "MurlGLThread::onWindowResize(): w="+w+" h="+h);

      if ((w!=width) || (h!=height))
      {
        width = w;
        height = h;

        if ( (width==0) || (height==0) )
        {
          sizeValid = false;
          // without a valid size the window is not ready either.
          windowReady = false;
        }
        else
        {
          sizeChanged = true;
          sizeValid = true;
          // the window is ready once the surface has been created too.
          if (surfaceCreated == true)
          {
            windowReady = true;
            notifyAll();
          }
        }
      }
      MurlLog.logDebug("Murl", "MurlGLThread::onWindowResize() done");
    }
  }

  /**
   * When the deactivated run state is "PAUSED", losing focus pauses the engine and regaining focus
   * continues it.
   */
  public void onWindowFocusChanged(boolean hasFocus_)
  {
    synchronized(this)
    {
      MurlLog.logDebug("Murl", "MurlGLThread::onWindowFocusChanged(): focus="+hasFocus_);

      // remember the focus
      hasFocus = hasFocus_;

      // refresh platform view config
      configuration.WindowFocusChanged(hasFocus);

      if (hasFocus == false)
      {
        if (keyboardVisible == true)
        {
          hideKeyboard();
        }
        // onPause and onResume re-enter this same monitor. Their wait() releases it fully, so
        // the render loop can still take the lock and answer.
        if (configuration.mDeactivatedAppRunState.compareTo("PAUSED")==0)
        {
          MurlLog.logDebug("Murl", "MurlGLThread::onWindowFocusChanged(): call onPause() ...");
          // do onPause() now
          onPause();
          MurlLog.logDebug("Murl", "MurlGLThread::onWindowFocusChanged(): call onPause() done");
        }
      }
      else
      {
        if (configuration.mDeactivatedAppRunState.compareTo("PAUSED")==0)
        {
          MurlLog.logDebug("Murl", "MurlGLThread::onWindowFocusChanged(): call onResume() ...");
          // do onResume() now
          onResume();
          MurlLog.logDebug("Murl", "MurlGLThread::onWindowFocusChanged(): call onResume() done");
        }
      }
      notifyAll();
      MurlLog.logDebug("Murl", "MurlGLThread::onWindowFocusChanged() done");
    }
  }

  /**
   * Blocks the caller until no frame is in progress and the render thread has destroyed the EGL
   * window surface. The window must not be in use once this returns. An interrupt ends either wait
   * early.
   */
  public void onSurfaceDestroyed()
  {
    synchronized(this)
    {
      MurlLog.logDebug("Murl", "MurlGLThread::surfaceDestroyed(): wait busy ...");
      while (drawing)
      {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          break;
        }
      }
      MurlLog.logDebug("Murl", "MurlGLThread::surfaceDestroyed(): wait busy done");

      surfaceCreated = false;
      windowReady = false;
      hasFocus = false;
      notifyAll();

      /*
       * wait until the render thread has destroyed the EGL surface.
       */
      MurlLog.logDebug("Murl", "MurlGLThread::surfaceDestroyed(): wait destroyed ...");
      while (eglSurfaceCreated)
      {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          break;
        }
      }
      MurlLog.logDebug("Murl", "MurlGLThread::surfaceDestroyed(): wait destroyed done");
    }
  }

  public void onRestart()
  {
    synchronized(this)
    {
      MurlLog.logDebug("Murl", "MurlGLThread::onRestart() ...");
      MurlLog.logDebug("Murl", "MurlGLThread::onRestart() done");
    }
  }

  /**
   * Without offscreen support, this does not wait, because the resume only happens once a new
   * window surface exists.
   */
  public void onStart()
  {
    // clear the stopped state and wait until the engine has resumed.
    synchronized(this)
    {
      MurlLog.logDebug("Murl", "MurlGLThread::onStart() ...");
      if (engineReady == false)
      {
        stopped = false;
        MurlLog.logDebug("Murl", "MurlGLThread::onStart() done while not ready");
      }
      else
      {
        if (suspended == true)
        {
          stopped = false;
          // don't fake stop/resume states if we have no offscreen surface.
          if (hasOffscreenSurface == true)
          {
            MurlLog.logDebug("Murl", "MurlGLThread::onStart(): trigger resume");
            notifyAll();
            try
            {
              while (suspended)
              {
                wait();
              }
            }
            catch (InterruptedException e)
            {
            }
          }
          else
          {
            MurlLog.logDebug("Murl", "MurlGLThread::onStart(): no offscreen surface, delay resume");
          }
        }
        MurlLog.logDebug("Murl", "MurlGLThread::onStart() done");
      }
    }
  }

  /**
   * Sets stopped and blocks until the loop has suspended the engine. Before engineReady, it only
   * records the request.
   */
  public void onStop()
  {
    // request the engine to suspend and wait until it has done so.
    synchronized(this)
    {
      MurlLog.logDebug("Murl", "MurlGLThread::onStop() ...");
      if (engineReady == false)
      {
        stopped = true;
        MurlLog.logDebug("Murl", "MurlGLThread::onStop() done while not ready");
      }
      else
      {
        if (suspended == false)
        {
          stopped = true;
          notifyAll();
          try
          {
            while (!suspended)
            {
              wait();
            }
          }
          catch (InterruptedException e)
          {
          }
        }
        MurlLog.logDebug("Murl", "MurlGLThread::onStop() done");
      }
    }
  }

  /**
   * Sets pauseRequested and blocks until the loop has paused the engine. Before engineReady, it
   * only records the request.
   */
  public void onPause()
  {
    // request the engine to pause and wait until it has done so.
    synchronized(this)
    {
      MurlLog.logDebug("Murl", "MurlGLThread::onPause() ...");
      if (engineReady == false)
      {
        pauseRequested = true;
        MurlLog.logDebug("Murl", "MurlGLThread::onPause() done while not ready");
      }
      else
      {
        if (paused == false)
        {
          pauseRequested = true;
          notifyAll();
          try
          {
            while (!paused)
            {
              wait();
            }
          }
          catch (InterruptedException e)
          {
          }
        }
        MurlLog.logDebug("Murl", "MurlGLThread::onPause() done");
      }
    }
  }

  /**
   * Clears pauseRequested. With offscreen support, it waits until the loop has continued the
   * engine.
   */
  public void onResume()
  {
    // clear the pause request and wait until the engine has continued.
    synchronized(this)
    {
      MurlLog.logDebug("Murl", "MurlGLThread::onResume() ...");
      if (engineReady == false)
      {
        pauseRequested = false;
        MurlLog.logDebug("Murl", "MurlGLThread::onResume() done while not ready");
      }
      else
      {
        if (paused == true)
        {
          pauseRequested = false;
          // don't fake pause/continue states if we have no offscreen surface.
          if (hasOffscreenSurface == true)
          {
            MurlLog.logDebug("Murl", "MurlGLThread::onResume(): trigger continue");
            notifyAll();
            try
            {
              while (paused)
              {
                wait();
              }
            }
            catch (InterruptedException e)
            {
            }
          }
          else
          {
            MurlLog.logDebug("Murl", "MurlGLThread::onResume(): no offscreen surface, delay continue");
          }
        }
        MurlLog.logDebug("Murl", "MurlGLThread::onResume() done");
      }
    }
  }

  /**
   * Must be called from another thread, because join() on the current thread never returns. The
   * EGL surface is torn down first, while the loop still runs; running is cleared only after that.
   */
  public void requestExitAndWait()
  {
    MurlLog.logDebug("Murl", "MurlGLThread::requestExitAndWait() ...");

    synchronized(this)
    {
      // tell the render thread that there is no window anymore
      // and wait until it has destroyed the EGL surface.
      windowReady = false;
      notifyAll();
      while (eglSurfaceCreated)
      {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          break;
        }
      }

      running = false;
      notifyAll();
    }
    
    // wait until the render thread has finished.
    try
    {
      join();
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt status that join() cleared, so the caller can still see it.
      Thread.currentThread().interrupt();
    }
    MurlLog.logDebug("Murl", "MurlGLThread::requestExitAndWait() done");
  }

  /**
   * Destroys the window surface, context and display in that order. Always returns true.
   */
  public boolean DestroyEglContext()
  {
    // destroy all previously existing surfaces.

    destroyEglSurface();

    if (eglContext != null)
    {
      egl.eglDestroyContext(eglDisplay, eglContext);
      eglContext = null;
    }

    if (eglDisplay != null)
    {
      egl.eglTerminate(eglDisplay);
      eglDisplay = null;
    }
    
    // Cleared so the next CreateEglContext may try every version. runLocked sets glVersion again
    // after this call when it needs a specific one.
    glVersion = 0;
    contextReady = false;
    return true;
  }

  /**
   * Switches the context to the offscreen surface, or to none, before destroying the window
   * surface. The window surface is therefore never current when destroyed. Returns false only when
   * there is no context, and does nothing when no window surface exists.
   */
  public boolean destroyEglSurface()
  {
    // destroy the window surface and switch back to the offscreen surface

    boolean ok;

    if (eglContext == null)
    {
      MurlLog.logError("Murl", "MurlGLThread::DestroyEglSurface(): No context available");
      ok = false;
    }
    else
    {
      if (windowSurface != null)
      {
        GL10 gl = (GL10) eglContext.getGL();
        gl.glFinish();
        // the offscreen surface is the current one while there is no window surface.
        currentSurface = offscreenSurface;
        if (currentSurface != EGL10.EGL_NO_SURFACE)
        {
          egl.eglMakeCurrent(eglDisplay, currentSurface, currentSurface, eglContext);
        }
        else
        {
          // leave context without drawable surface
          egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
        MurlLog.logDebug("Murl", "MurlGLThread::DestroyEglSurface(): eglDestroySurface() ...");
        if (egl.eglDestroySurface(eglDisplay, windowSurface) == false)
        {
          MurlLog.logDebug("Murl", "MurlGLThread::DestroyEglSurface(): eglDestroySurface() failed");
        }
        else
        {
          MurlLog.logDebug("Murl", "MurlGLThread::DestroyEglSurface(): eglDestroySurface() done");
        }
        windowSurface = null;
      }
      ok = true;
    }
    return ok;
  }


  /**
   * Swaps only when the window surface is current, so offscreen frames are never presented. Always
   * returns true.
   */
  public boolean swapBuffers()
  {
    synchronized(this)
    {
      if (eglDisplay != null)
      {
        if (currentSurface!=null)
        {
          // only swap if the window surface is the current one.
          if (currentSurface==windowSurface)
          {
            // eglGetError also resets the error state. A frame is skipped if an earlier EGL call
            // left an error pending.
            if (egl.eglGetError() == EGL10.EGL_SUCCESS)
            {
              egl.eglSwapBuffers(eglDisplay, currentSurface);
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Only records the wish when an input connection exists. The render loop applies it on its next
   * pass.
   */
  public synchronized void setKeyboardVisible()
  {
    if (view.inputConnection != null)
    {
      keyboardVisible = true;
    }
  }

  public synchronized void setKeyboardHidden()
  {
    if (view.inputConnection != null)
    {
      keyboardVisible = false;
    }
  }

  @SuppressWarnings("deprecation")
  public void showKeyboard()
  {
	InputMethodManager imm = null;
    ResultReceiver resultReceiver = null;
	boolean ret;

	MurlLog.logDebug("Murl", "MurlGLThread::DoShowKeyboard() ...");

	keyboardTransition = true;
    view.inputConnection.setActive(true);
    imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	// With no Handler given, onReceiveResult runs on whatever thread delivers the result, not on
	// this one.
	resultReceiver = new ResultReceiver(null)
	{
		public void onReceiveResult(int resultCode, Bundle resultData)
		{
			MurlLog.logDebug("Murl", "MurlGLThread::DoShowKeyboard(): onReceiveResult="+resultCode);

			keyboardTransition = false;
		}
	};
	// A false return means no result will arrive, so the transition flag is cleared here.
	ret = imm.showSoftInput(view, InputMethodManager.SHOW_FORCED, resultReceiver);
	MurlLog.logDebug("Murl", "MurlGLThread::DoShowKeyboard(), ret="+ret);
	if (ret == false)
	{
		keyboardTransition = false;
	}
	MurlLog.logDebug("Murl", "MurlGLThread::DoShowKeyboard() done");
  }

  @SuppressWarnings("deprecation")
  public void hideKeyboard()
  {
	InputMethodManager imm = null;
    ResultReceiver resultReceiver = null;
	boolean ret;

	MurlLog.logDebug("Murl", "MurlGLThread::DoHideKeyboard() ...");

	keyboardTransition = true;
    view.inputConnection.setActive(false);
	imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	resultReceiver = new ResultReceiver(null)
	{
		public void onReceiveResult(int resultCode, Bundle resultData)
		{
			MurlLog.logDebug("Murl", "MurlGLThread::DoHideKeyboard(): onReceiveResult="+resultCode);

			keyboardTransition = false;
		}
	};
	ret = imm.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiver);
	MurlLog.logDebug("Murl", "MurlGLThread::DoHideKeyboard(), ret="+ret);
	if (ret == false)
	{
		keyboardTransition = false;
	}
	MurlLog.logDebug("Murl", "MurlGLThread::DoHideKeyboard() done");
  }

  /**
   * Read by the render loop on its next pass, where it shows or hides according to
   * keyboardVisible.
   */
  public synchronized void requestKeyboardToggle()
  {
    keyboardToggle = true;
  }

  @Override
  public void run()
  {
    MurlLog.logDebug("Murl", "MurlGLThread::run() ...");
    // don't run two render threads at the same time, so take a global lock.
    try
    {
      // Interruption while waiting for the permit ends the thread before any EGL or engine
      // setup.
      runPermit.acquire();
    }
    catch (InterruptedException e)
    {
      // operations on lock interrupted, return to caller; no permit was taken, so none is released
      return;
    }
    try
    {
      try
      {
        runLocked();
      }
      catch(InterruptedException e)
      {
      }
    }
    finally
    {
      runPermit.release();
    }
    MurlLog.logDebug("Murl", "MurlGLThread::run() done");
  }

}
