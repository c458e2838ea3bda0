/*
 * Generic base over AbsAsyncController that only passes the attachable context to its constructor.
 */
package us.elririo.system;

import com.wildfuse.wilda.controller.AbsAsyncController;

public abstract class BaseController<AttachableClass, Params, ReturnType> extends AbsAsyncController<AttachableClass, Params, ReturnType> {
    private static final String TAG = "AlertUsBaseController";

    public BaseController(AttachableClass context) {
        super(context);
    }
}
