// Stand-in for the device's EGL and GL driver (the renderer) on the Robolectric host: a plain EGL10
// with one RGBA8888 config (depth 16, stencil 8, GLES 1 and 2, no multisampling), contexts, window,
// pbuffer and pixmap surfaces that draw nothing, and a GL10 from java.lang.reflect.Proxy. Swapping
// a window surface waits about 16 ms so the render loop runs at a frame pace. It is loaded by the
// class loader of javax.microedition.khronos.egl.EGLContext, so it uses java and javax classes only.
package at.ixrelix.murl.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class HostEgl implements EGL10
{
    static final long FRAME_MILLIS = 16;

    private static final EGLDisplay DISPLAY = new EGLDisplay()
    {
    };
    private static final EGLConfig CONFIG = new EGLConfig()
    {
    };
    private static final Map<Integer, Integer> CONFIG_ATTRIBUTES = new HashMap<Integer, Integer>();

    static
    {
        int[] attributes = {
            EGL_BUFFER_SIZE, 32, EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8,
            EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 8, EGL_CONFIG_CAVEAT, EGL_NONE, EGL_CONFIG_ID, 1,
            EGL_LEVEL, 0, EGL_NATIVE_RENDERABLE, 0, EGL_NATIVE_VISUAL_TYPE, 0, EGL_SAMPLES, 0,
            EGL_SAMPLE_BUFFERS, 0, EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT | EGL_PIXMAP_BIT,
            EGL_TRANSPARENT_TYPE, EGL_NONE,
            // EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT
            EGL_RENDERABLE_TYPE, 0x01 | 0x04 };
        for (int i = 0; i < attributes.length; i += 2)
        {
            CONFIG_ATTRIBUTES.put(attributes[i], attributes[i + 1]);
        }
    }

    private static class Surface extends EGLSurface
    {
        final boolean window;
        boolean alive = true;

        Surface(boolean window)
        {
            this.window = window;
        }
    }

    private static class Context extends EGLContext
    {
        private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new Gl());
        boolean alive = true;

        @Override
        public GL getGL()
        {
            return gl;
        }
    }

    /** GL10 that draws nothing: it names itself for glGetString and answers 0, false or null. */
    private static class Gl implements InvocationHandler
    {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            String name = method.getName();
            if (name.equals("glGetString"))
            {
                switch ((Integer) args[0])
                {
                    case GL10.GL_VENDOR:
                        return "Robolectric host";
                    case GL10.GL_RENDERER:
                        return "GL stand-in";
                    case GL10.GL_VERSION:
                        return "OpenGL ES 2.0 stand-in";
                    default:
                        // Other names, GL_EXTENSIONS among them, give an empty string here, where
                        // a driver lists its extensions.
                        return "";
                }
            }
            if (name.equals("equals"))
            {
                return proxy == args[0];
            }
            if (name.equals("hashCode"))
            {
                return System.identityHashCode(proxy);
            }
            if (name.equals("toString"))
            {
                return "GL10 stand-in";
            }
            // Void getters such as glGetIntegerv leave their array untouched here, where a driver
            // writes the queried values into it.
            Class<?> type = method.getReturnType();
            if (type == boolean.class)
            {
                return false;
            }
            if (type == int.class)
            {
                return 0;
            }
            if (type == float.class)
            {
                return 0f;
            }
            return null;
        }
    }

    private int error = EGL_SUCCESS;
    private EGLSurface currentSurface = EGL_NO_SURFACE;

    private synchronized boolean fail(int code)
    {
        error = code;
        return false;
    }

    private static boolean matches(int[] attribList)
    {
        for (int i = 0; attribList != null && attribList[i] != EGL_NONE; i += 2)
        {
            int attribute = attribList[i];
            int wanted = attribList[i + 1];
            Integer have = CONFIG_ATTRIBUTES.get(attribute);
            if (have == null)
            {
                // A valid EGL attribute missing from CONFIG_ATTRIBUTES just leaves nothing matched
                // here, with no error set; EGL weighs any valid attribute and sets
                // EGL_BAD_ATTRIBUTE only for an unknown one.
                return false;
            }
            switch (attribute)
            {
                case EGL_RENDERABLE_TYPE:
                case EGL_SURFACE_TYPE:
                    if ((have & wanted) != wanted)
                    {
                        return false;
                    }
                    break;
                case EGL_CONFIG_ID:
                case EGL_CONFIG_CAVEAT:
                case EGL_LEVEL:
                case EGL_NATIVE_RENDERABLE:
                case EGL_NATIVE_VISUAL_TYPE:
                case EGL_TRANSPARENT_TYPE:
                    if (have != wanted)
                    {
                        return false;
                    }
                    break;
                default:
                    if (have < wanted)
                    {
                        return false;
                    }
            }
        }
        return true;
    }

    private static boolean list(boolean match, EGLConfig[] configs, int configSize, int[] numConfig)
    {
        int count = match ? 1 : 0;
        if (configs != null)
        {
            count = Math.min(count, configSize);
            if (count > 0)
            {
                configs[0] = CONFIG;
            }
        }
        numConfig[0] = count;
        return true;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config)
    {
        return list(matches(attrib_list), configs, config_size, num_config);
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config)
    {
        return list(true, configs, config_size, num_config);
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
    {
        Integer have = CONFIG_ATTRIBUTES.get(attribute);
        if (config != CONFIG)
        {
            return fail(EGL_BAD_CONFIG);
        }
        if (have == null)
        {
            return fail(EGL_BAD_ATTRIBUTE);
        }
        value[0] = have;
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list)
    {
        if (config != CONFIG)
        {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        return new Context();
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list)
    {
        // Config and attributes are ignored here; EGL fails with EGL_BAD_CONFIG for a config it
        // does not know.
        return new Surface(false);
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list)
    {
        return new Surface(false);
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list)
    {
        if (native_window == null)
        {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
        return new Surface(true);
    }

    @Override
    public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context)
    {
        if (!(context instanceof Context) || !((Context) context).alive)
        {
            return fail(EGL_BAD_CONTEXT);
        }
        ((Context) context).alive = false;
        return true;
    }

    @Override
    public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
    {
        if (!(surface instanceof Surface) || !((Surface) surface).alive)
        {
            return fail(EGL_BAD_SURFACE);
        }
        ((Surface) surface).alive = false;
        return true;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object native_display)
    {
        // No call here checks the display or whether eglInitialize ran; EGL fails such calls with
        // EGL_BAD_DISPLAY or EGL_NOT_INITIALIZED.
        return DISPLAY;
    }

    @Override
    public synchronized int eglGetError()
    {
        int last = error;
        error = EGL_SUCCESS;
        return last;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] major_minor)
    {
        if (major_minor != null)
        {
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return true;
    }

    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
    {
        if (context == EGL_NO_CONTEXT && draw == EGL_NO_SURFACE)
        {
            currentSurface = EGL_NO_SURFACE;
            return true;
        }
        if (!(context instanceof Context) || !((Context) context).alive)
        {
            return fail(EGL_BAD_CONTEXT);
        }
        // Only draw is checked here; EGL also checks the read surface.
        if (!(draw instanceof Surface) || !((Surface) draw).alive)
        {
            return fail(EGL_BAD_SURFACE);
        }
        currentSurface = draw;
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
    {
        synchronized (this)
        {
            if (!(surface instanceof Surface) || !((Surface) surface).alive || surface != currentSurface)
            {
                return fail(EGL_BAD_SURFACE);
            }
        }
        if (((Surface) surface).window)
        {
            try
            {
                Thread.sleep(FRAME_MILLIS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display)
    {
        // Does nothing here, so contexts and surfaces stay usable; EGL marks them for deletion and
        // needs eglInitialize again.
        return true;
    }
}
