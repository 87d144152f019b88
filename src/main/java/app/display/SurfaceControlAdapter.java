/*
 * Wraps a platform surface that is created and driven entirely through reflection, so one class
 * can place, size, layer, show, hide and release it across several platform generations. The
 * constructor chooses once between a SurfaceControl-backed object and an older Surface-backed one.
 * Each setter then branches again on platform version: on the S-or-later path, changes go through
 * the global transaction read at construction; otherwise the method is called on the object
 * itself. Every setter can wrap its single change in the static openTransaction/closeTransaction
 * pair. A static captureScreen helper takes display screenshots using the same version branching.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Process;
import android.view.Surface;

import com.vivo.minscreen.service.MinScreenService;

import java.lang.ref.WeakReference;

import vivo.util.VLog;

public class SurfaceControlAdapter {
    /**
     * These class objects serve as parameter types, so reflective constructor and method lookups
     * match the intended overloads.
     */
    Class<?> sessionClass = MinScreenUtil.loadClass("android.view.SurfaceSession");
    Class<?> surfaceControlClass = MinScreenUtil.loadClass("android.view.SurfaceControl");
    Class<?> sparseIntArrayClass = MinScreenUtil.loadClass("android.util.SparseIntArray");

    private Object surface = null;
    private Object surfaceControl = null;
    /**
     * Set once in the constructor. It decides whether surfaceControl or surface is the live
     * object, and the constructor sets the other one to null.
     */
    private boolean useSurfaceControl = false;
    /**
     * These hold the last size passed to setBufferSize. The constructor's w and h are not stored
     * here, so both read 0 until that call.
     */
    private int width = 0;
    private int height = 0;

    private static Class<?> captureArgsClass = MinScreenUtil.loadClass("android.view.SurfaceControl$DisplayCaptureArgs");

    Class<?> inputApplicationHandleClass = MinScreenUtil.loadClass("android.view.InputApplicationHandle");
    Class<?> inputWindowHandleClass = MinScreenUtil.loadClass("android.view.InputWindowHandle");
    /**
     * Read only on the R-or-later path of the SurfaceControl branch, and null otherwise. The
     * S-or-later setters and setInputInfo send every change through it.
     */
    private Object globalTransaction;

    /**
     * The SurfaceControl constructor takes three shapes. R-or-later appends a null SparseIntArray,
     * a null WeakReference and the name a second time. Q-or-later stops after the null
     * SparseIntArray. Older versions take windowType and ownerUid instead, so those two arguments
     * are ignored on the two newer paths. The pre-SurfaceControl path builds a Surface with that
     * same nine-argument list.
     */
    public SurfaceControlAdapter(Object session, String name, int w, int h, int format, int flags,
                                 Object parent, int windowType, int ownerUid) {
        useSurfaceControl = MinScreenUtil.isJellyBeanMr2OrLater();
        if (useSurfaceControl) {
            if (MinScreenUtil.isROrLater()) {
                surfaceControl = MinScreenUtil.createPrivateObject("android.view.SurfaceControl",
                        new Class[] { sessionClass, String.class, int.class, int.class, int.class, int.class,
                                surfaceControlClass, sparseIntArrayClass, WeakReference.class,
                                String.class }, new Object[] { session, name, w, h, format, flags,
                                parent, null, null, name });
            } else if (MinScreenUtil.isQOrLater()) {
                surfaceControl = MinScreenUtil.createPrivateObject("android.view.SurfaceControl",
                        new Class[] { sessionClass, String.class, int.class, int.class, int.class, int.class,
                                surfaceControlClass, sparseIntArrayClass }, new Object[] { session, name,
                                w, h, format, flags, parent, null });
            } else {
                surfaceControl = MinScreenUtil.createObject("android.view.SurfaceControl",
                        new Class[] { sessionClass, String.class, int.class, int.class, int.class, int.class,
                                surfaceControlClass, int.class, int.class }, new Object[] { session, name,
                                w, h, format, flags, parent, windowType, ownerUid });
            }
            surface = null;

            if (MinScreenUtil.isROrLater()) {
                // Read from the newly built control so that later setters on the S-or-later path
                // have a transaction object to call into.
                globalTransaction = MinScreenUtil.getFieldValue(surfaceControl, "sGlobalTransaction");
            }
        } else {
            surfaceControl = null;
            surface = MinScreenUtil.createObject("android.view.Surface", new Class[] { sessionClass,
                            String.class, int.class, int.class, int.class, int.class, surfaceControlClass, int.class, int.class },
                    new Object[] { session, name, w, h, format, flags, parent, windowType, ownerUid });
        }
    }

    /**
     * On every branch, width and height set the output size and minLayer and maxLayer bound the Z
     * range of the layers captured. A null result from the reflective call stays null through the
     * final cast.
     */
    public static Bitmap captureScreen(int width, int height, int minLayer, int maxLayer) {
        Object screenshot = null;
        if (MinScreenUtil.isSOrLater()) {
            // On the S-or-later path, a DisplayCaptureArgs is built through its Builder. The
            // builder starts from the internal display token. It is then configured with size,
            // identity transform, secure and protected layers and the Z range, built, passed to
            // captureDisplay, and the result is turned into a Bitmap with asBitmap.
            Object internalDisplayToken = MinScreenUtil.invokeStaticMethodForResult("android.view.SurfaceControl",
                    "getInternalDisplayToken", null, null);

            Object displayCaptureArgsBuilder =  MinScreenUtil.createPrivateObject(
                    "android.view.SurfaceControl$DisplayCaptureArgs$Builder",
                    new Class[] { IBinder.class }, new Object[]{internalDisplayToken});// 布置要截屏的对象和区域

            // For this one model, the builder is rebuilt from the token of the second entry in the
            // physical display id list. With a null list or fewer than two ids, the method returns
            // null before any builder setup.
            if (MinScreenUtil.isProductModel("PD2178")) {// 该机型截取第二个物理屏幕
                long[] physicalDisplayIds = (long[]) MinScreenUtil.invokeStaticMethodForResult(
                        "android.view.SurfaceControl", "getPhysicalDisplayIds", null, null);
                if ((physicalDisplayIds == null) || (physicalDisplayIds.length < 2)) {
                    return null;
                }
                internalDisplayToken = MinScreenUtil.invokeStaticMethodForResult(
                        "android.view.SurfaceControl", "getPhysicalDisplayToken",
                        new Class[]{long.class}, new Object[]{physicalDisplayIds[1]});
                displayCaptureArgsBuilder =  MinScreenUtil.createPrivateObject(
                        "android.view.SurfaceControl$DisplayCaptureArgs$Builder",
                        new Class[] { IBinder.class }, new Object[]{internalDisplayToken});// 布置要截屏的对象和区域
            }
            MinScreenUtil.invokeMethod(displayCaptureArgsBuilder, "setSize", new Class[]{int.class, int.class},
                    new Object[]{width, height});
            MinScreenUtil.invokeMethod(displayCaptureArgsBuilder, "setUseIdentityTransform", new Class[]{boolean.class},
                    new Object[]{true});
            MinScreenUtil.invokeMethod(displayCaptureArgsBuilder, "setCaptureSecureLayers", new Class[]{boolean.class},
                    new Object[]{true});
            MinScreenUtil.invokeMethod(displayCaptureArgsBuilder, "setAllowProtected", new Class[]{boolean.class},
                    new Object[]{true});
            MinScreenUtil.invokeMethod(displayCaptureArgsBuilder, "setMinLayerZ", new Class[]{int.class},
                    new Object[]{minLayer});
            MinScreenUtil.invokeMethod(displayCaptureArgsBuilder, "setMaxLayerZ", new Class[]{int.class},
                    new Object[]{maxLayer});

            Object displayCaptureArgs = MinScreenUtil.invokeMethodForResult(displayCaptureArgsBuilder, "build",  null, null);

            // captureArgsClass is given as the declared parameter type so the lookup matches
            // captureDisplay even though the argument was built reflectively.
            Object screenCaptureResult = MinScreenUtil.invokeStaticMethodForResult("android.view.SurfaceControl", "captureDisplay",
                    new Class[]{captureArgsClass}, new Object[]{displayCaptureArgs});

            screenshot = MinScreenUtil.invokeMethodForResult(screenCaptureResult, "asBitmap", null, null);
        } else if (MinScreenUtil.isQOrLater()) {
            // The older static screenshot overloads differ only in their parameters. The
            // Q-or-later form adds a trailing String to the Lollipop form, and both pass an empty
            // Rect, false and 0 around the size and layer range. The two oldest forms take just
            // the size and layer range, on SurfaceControl or on Surface.
            screenshot = MinScreenUtil.invokeStaticMethodForResult("android.view.SurfaceControl", "screenshot", new Class[] {
                            Rect.class, int.class, int.class, int.class, int.class, boolean.class, int.class, String.class },
                    new Object[] { new Rect(), width, height, minLayer, maxLayer, false, 0, "" });
        } else if (MinScreenUtil.isLollipopOrLater()) {
            screenshot = MinScreenUtil.invokeStaticMethodForResult("android.view.SurfaceControl", "screenshot", new Class[] {
                            Rect.class, int.class, int.class, int.class, int.class, boolean.class, int.class },
                    new Object[] { new Rect(), width, height, minLayer, maxLayer, false, 0 });
        } else if (MinScreenUtil.isJellyBeanMr2OrLater()) {
            screenshot = MinScreenUtil.invokeStaticMethodForResult("android.view.SurfaceControl", "screenshot",
                    new Class[] { int.class, int.class, int.class, int.class },
                    new Object[] { width, height, minLayer, maxLayer });
        } else {
            screenshot = MinScreenUtil.invokeStaticMethodForResult("android.view.Surface", "screenshot",
                    new Class[] { int.class, int.class, int.class, int.class },
                    new Object[] { width, height, minLayer, maxLayer });
        }

        return (Bitmap)screenshot;
    }

    /**
     * Both static transaction calls go to SurfaceControl from JellyBean MR2 on and to Surface
     * before that, the same test the constructor uses. A caller passing isSync false to the
     * setters can group several changes between one openTransaction and one closeTransaction of
     * its own.
     */
    public static void closeTransaction() {
        String className;
        if (MinScreenUtil.isJellyBeanMr2OrLater()) {
            className = "android.view.SurfaceControl";
        } else {
            className = "android.view.Surface";
        }

        MinScreenUtil.invokeStaticMethod(className, "closeTransaction", null, null);
    }

    public static void openTransaction() {
        String className;
        if (MinScreenUtil.isJellyBeanMr2OrLater()) {
            className = "android.view.SurfaceControl";
        } else {
            className = "android.view.Surface";
        }

        MinScreenUtil.invokeStaticMethod(className, "openTransaction", null, null);
    }

    /**
     * The four floats are the 2x2 transform entries in setMatrix parameter order. With isSync
     * true, the change is wrapped in its own open/close pair, and every setter below does the
     * same.
     */
    public void setMatrix(float dsdx, float dtdx, float dtdy, float dsdy, boolean isSync) {
        if (isSync) {
            openTransaction();
        }

        if (useSurfaceControl) {
            // On S-or-later, the change is queued on the global transaction with the control as
            // the first argument. Earlier versions call the method on the control itself.
            if (MinScreenUtil.isSOrLater()) {
                MinScreenUtil.invokeMethod(globalTransaction, "setMatrix",
                        new Class[] { surfaceControlClass, float.class, float.class, float.class, float.class },
                        new Object[] { surfaceControl, dsdx, dtdx, dtdy, dsdy });
            } else {
                MinScreenUtil.invokeMethod(surfaceControl, "setMatrix", new Class[] { float.class, float.class, float.class, float.class },
                        new Object[] { dsdx, dtdx, dtdy, dsdy });
            }
        } else {
            MinScreenUtil.invokeMethod(surface, "setMatrix", new Class[] {float.class, float.class, float.class, float.class},
                    new Object[] {dsdx, dtdx, dtdy, dsdy});
        }
        if (isSync) {
            closeTransaction();
        }
    }

    /**
     * Uses the same three-way dispatch as setMatrix: global transaction, SurfaceControl, or
     * Surface.
     */
    public void setPosition(float x, float y, boolean isSync) {
        if (isSync) {
            openTransaction();
        }
        if (useSurfaceControl) {
            if (MinScreenUtil.isSOrLater()) {
                MinScreenUtil.invokeMethod(globalTransaction, "setPosition",
                        new Class[] { surfaceControlClass, float.class, float.class },
                        new Object[] { surfaceControl, x, y });
            } else {
                MinScreenUtil.invokeMethod(surfaceControl, "setPosition",
                        new Class[] { float.class, float.class }, new Object[] { x, y });
            }
        } else {
            MinScreenUtil.invokeMethod(surface, "setPosition", new Class[] { float.class, float.class },
                    new Object[] { x, y });
        }
        if (isSync) {
            closeTransaction();
        }
    }

    /**
     * Width and height are stored before the reflective call, so getWidth and getHeight report the
     * requested size whatever the call does.
     */
    public void setBufferSize(int w, int h, boolean isSync) {
        if (isSync) {
            openTransaction();
        }
        width = w;
        height = h;

        String methodName;
        // S-or-later and Q-or-later both use setBufferSize, through the transaction or on the
        // control respectively. Older versions call setSize on whichever object is live.
        if (MinScreenUtil.isSOrLater()) {
            methodName = "setBufferSize";
            MinScreenUtil.invokeMethod(globalTransaction, methodName,
                    new Class[] { surfaceControlClass, int.class, int.class },
                    new Object[] { surfaceControl, w, h });
        } else {
            if (MinScreenUtil.isQOrLater()) {
                methodName = "setBufferSize";
                MinScreenUtil.invokeMethod(surfaceControl, methodName, new Class[] { int.class, int.class },
                        new Object[] { w, h });
            } else {
                if (useSurfaceControl) {
                    methodName = "setSize";
                    MinScreenUtil.invokeMethod(surfaceControl, methodName, new Class[] { int.class, int.class },
                            new Object[] { w, h });
                } else {
                    methodName = "setSize";
                    MinScreenUtil.invokeMethod(surface, methodName, new Class[] { int.class, int.class },
                            new Object[] { w, h });
                }
            }
        }

        if (isSync) {
            closeTransaction();
        }
    }

    /**
     * z orders this surface among other layers. With useSurfaceControl false, the call goes to the
     * Surface.
     */
    public void setLayer(int z, boolean isSync) {
        if (isSync) {
            openTransaction();
        }
        if (useSurfaceControl) {
            if (MinScreenUtil.isSOrLater()) {
                MinScreenUtil.invokeMethod(globalTransaction, "setLayer",
                        new Class[] { surfaceControlClass, int.class }, new Object[] { surfaceControl, z });
            } else {
                MinScreenUtil.invokeMethod(surfaceControl, "setLayer", new Class[] { int.class },
                        new Object[] { z });
            }
        } else {
            MinScreenUtil.invokeMethod(surface, "setLayer", new Class[] { int.class }, new Object[] { z });
        }
        if (isSync) {
            closeTransaction();
        }
    }

    /**
     * Builds an input window handle for this surface and attaches it through the global
     * transaction. It therefore needs globalTransaction, which is set only when the object was
     * built on the R-or-later path. A NoSuchFieldException or IllegalAccessException while setting
     * a field leaves the method before setInputWindowInfo runs, and the success log is reached
     * only after that call.
     */
    public void setInputInfo(String inputName) throws IllegalAccessException,
            NoSuchFieldException {

        // The handle starts from a null application handle and 0. All other settings are written
        // field by field afterwards.
        Object inputWindowHandle = MinScreenUtil.createPrivateObject(
                "android.view.InputWindowHandle",
                new Class[] { inputApplicationHandleClass, int.class },
                new Object[] { null, 0 });

        ReflectUtils.setFieldValue(inputWindowHandle, "name", inputName);
        // The layout type comes from MinScreenService's static windowType, and the owner pid and
        // uid are this process's own.
        ReflectUtils.setFieldValue(inputWindowHandle, "layoutParamsType",
                MinScreenService.windowType);
        ReflectUtils.setFieldValue(inputWindowHandle, "visible", true);
        ReflectUtils.setFieldValue(inputWindowHandle, "ownerPid", Process.myPid());
        ReflectUtils.setFieldValue(inputWindowHandle, "ownerUid", Process.myUid());
        ReflectUtils.setFieldValue(inputWindowHandle, "inputFeatures", 2);
        ReflectUtils.setFieldValue(inputWindowHandle, "scaleFactor", 1);

        // Field names differ by version. S-or-later uses a millisecond timeout, trustedOverlay and
        // focusable; older versions use a nanosecond timeout, canReceiveKeys and hasFocus. Both
        // branches set the timeout to -1 and leave the window without key focus.
        if (MinScreenUtil.isSOrLater()) {
            ReflectUtils.setFieldValue(inputWindowHandle, "dispatchingTimeoutMillis", -1);
            ReflectUtils.setFieldValue(inputWindowHandle, "trustedOverlay", true);
            ReflectUtils.setFieldValue(inputWindowHandle, "focusable", false);
        } else {
            ReflectUtils.setFieldValue(inputWindowHandle, "dispatchingTimeoutNanos", -1);
            ReflectUtils.setFieldValue(inputWindowHandle, "canReceiveKeys", false);
            ReflectUtils.setFieldValue(inputWindowHandle, "hasFocus", false);
        }

        MinScreenUtil.invokeMethod(globalTransaction, "setInputWindowInfo", new Class[] {surfaceControlClass, inputWindowHandleClass},
                new Object[] { surfaceControl, inputWindowHandle });

        VLog.d("MinScreen/SurfaceControlAdapter", "setTrustedOverlayInputInfo success.");
    }

    /**
     * The call name follows the platform version: release on R-or-later, remove on Q-or-later,
     * destroy before that. Only the oldest branch can target the Surface instead of the control.
     */
    public void destroy(boolean isSync) {
        if (isSync) {
            openTransaction();
        }

        String methodName;

        if (MinScreenUtil.isROrLater()) {
            methodName = "release";
            MinScreenUtil.invokeMethod(surfaceControl, methodName, null, null);
        } else if (MinScreenUtil.isQOrLater()) {
            methodName = "remove";
            MinScreenUtil.invokeMethod(surfaceControl, methodName, null, null);
        } else {
            methodName = "destroy";
            MinScreenUtil.invokeMethod(useSurfaceControl ? surfaceControl : surface, methodName, null, null);
        }


        if (isSync) {
            closeTransaction();
        }
    }

    /**
     * Returns the height from the last setBufferSize, or 0 before any call, logging it first.
     */
    public int getHeight() {
        VLog.d("devuser", "mHeight=" + height);
        return height;
    }

    /**
     * Assigns layer stack i using the same dispatch and optional wrapping as the other setters.
     */
    public void setLayerStack(int i, boolean isSync) {
        if (isSync) {
            openTransaction();
        }
        if (useSurfaceControl) {
            if (MinScreenUtil.isSOrLater()) {
                MinScreenUtil.invokeMethod(globalTransaction, "setLayerStack",
                        new Class[] { surfaceControlClass, int.class },
                        new Object[] { surfaceControl, i });
            } else {
                MinScreenUtil.invokeMethod(surfaceControl, "setLayerStack",
                        new Class[] { int.class }, new Object[] { i });
            }
        } else {
            MinScreenUtil.invokeMethod(surface, "setLayerStack", new Class[] { int.class },
                    new Object[] { i });
        }
        if (isSync) {
            closeTransaction();
        }
    }

    /**
     * On S-or-later, hide and show pass only the control to the global transaction. Older paths
     * call the method on the live object with no arguments.
     */
    public void hide(boolean isSync) {
        if (isSync) {
            openTransaction();
        }
        if (useSurfaceControl) {
            if (MinScreenUtil.isSOrLater()) {
                MinScreenUtil.invokeMethod(globalTransaction, "hide",
                        new Class[] { surfaceControlClass }, new Object[] { surfaceControl });
            } else {
                MinScreenUtil.invokeMethod(surfaceControl, "hide", null, null);
            }
        } else {
            MinScreenUtil.invokeMethod(surface, "hide", null, null);
        }
        if (isSync) {
            closeTransaction();
        }
    }

    /**
     * Returns whichever of surfaceControl and surface the constructor made live.
     */
    public Object getSurfaceObject() {
        return useSurfaceControl ? surfaceControl : surface;
    }

    public void show(boolean isSync) {
        if (isSync) {
            openTransaction();
        }

        if (useSurfaceControl) {
            if (MinScreenUtil.isSOrLater()) {
                MinScreenUtil.invokeMethod(globalTransaction, "show",
                        new Class[] { surfaceControlClass }, new Object[] { surfaceControl });
            } else {
                MinScreenUtil.invokeMethod(surfaceControl, "show", null, null);
            }
        } else {
            MinScreenUtil.invokeMethod(surface, "show", null, null);
        }

        if (isSync) {
            closeTransaction();
        }
    }

    /**
     * Returns null in SurfaceControl mode. Only the older Surface-backed mode yields a Surface.
     */
    public Surface getSurface() {
        if (useSurfaceControl) {
            return null;
        }
        return (Surface) surface;
    }

    /**
     * Returns the width stored by the last setBufferSize, or 0 before any call.
     */
    public int getWidth() {
        VLog.d("devuser", "mWidth=" + width);
        return width;
    }
}
