// Stand-in for the Android framework's javax.microedition.khronos.egl.EGL10 on the Robolectric host:
// the framework's object constants reach native gles_jni code. Holds the constants and methods the
// render thread uses, with the framework's values; at.ixrelix.murl.host.HostEgl implements it.
// Test class path only, ahead of android-all.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Declares only part of the framework's EGL10: there is no EGL_NO_DISPLAY, and none of
 * eglCopyBuffers, eglQueryContext, eglQuerySurface, eglWaitGL or the eglGetCurrent calls that the
 * framework interface has.
 */
public interface EGL10 extends EGL
{
    int EGL_SUCCESS = 0x3000;
    int EGL_BAD_ATTRIBUTE = 0x3004;
    int EGL_BAD_CONFIG = 0x3005;
    int EGL_BAD_CONTEXT = 0x3006;
    int EGL_BAD_NATIVE_WINDOW = 0x300B;
    int EGL_BAD_SURFACE = 0x300D;
    int EGL_BUFFER_SIZE = 0x3020;
    int EGL_ALPHA_SIZE = 0x3021;
    int EGL_BLUE_SIZE = 0x3022;
    int EGL_GREEN_SIZE = 0x3023;
    int EGL_RED_SIZE = 0x3024;
    int EGL_DEPTH_SIZE = 0x3025;
    int EGL_STENCIL_SIZE = 0x3026;
    int EGL_CONFIG_CAVEAT = 0x3027;
    int EGL_CONFIG_ID = 0x3028;
    int EGL_LEVEL = 0x3029;
    int EGL_NATIVE_RENDERABLE = 0x302D;
    int EGL_NATIVE_VISUAL_TYPE = 0x302F;
    int EGL_SAMPLES = 0x3031;
    int EGL_SAMPLE_BUFFERS = 0x3032;
    int EGL_SURFACE_TYPE = 0x3033;
    int EGL_TRANSPARENT_TYPE = 0x3034;
    int EGL_NONE = 0x3038;
    int EGL_RENDERABLE_TYPE = 0x3040;
    int EGL_HEIGHT = 0x3056;
    int EGL_WIDTH = 0x3057;
    int EGL_PBUFFER_BIT = 0x01;
    int EGL_PIXMAP_BIT = 0x02;
    int EGL_WINDOW_BIT = 0x04;

    Object EGL_DEFAULT_DISPLAY = null;
    /**
     * Unlike the framework's no-context object, which comes from gles_jni, this one gives null
     * from getGL().
     */
    EGLContext EGL_NO_CONTEXT = new EGLContext()
    {
        public GL getGL()
        {
            return null;
        }
    };
    EGLSurface EGL_NO_SURFACE = new EGLSurface()
    {
    };

    boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config);

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list);

    EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list);

    EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list);

    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list);

    boolean eglDestroyContext(EGLDisplay display, EGLContext context);

    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

    boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config);

    EGLDisplay eglGetDisplay(Object native_display);

    int eglGetError();

    boolean eglInitialize(EGLDisplay display, int[] major_minor);

    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);

    boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);

    boolean eglTerminate(EGLDisplay display);
}
