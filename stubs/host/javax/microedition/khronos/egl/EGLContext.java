// Stand-in for the Android framework's javax.microedition.khronos.egl.EGLContext on the Robolectric
// host: the framework's one reaches native gles_jni code, so getEGL() hands out the renderer
// stand-in at.ixrelix.murl.host.HostEgl instead. Test class path only, ahead of android-all.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
    private static EGL egl;

    public static synchronized EGL getEGL()
    {
        if (egl == null)
        {
            egl = new at.ixrelix.murl.host.HostEgl();
        }
        return egl;
    }

    public abstract GL getGL();
}
