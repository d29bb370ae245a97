/*
 * Per-frame entry points: before a frame they drain the replay render queue, and after it they let
 * the recorder capture. Both do nothing until the runtime singleton exists. Any Throwable is
 * logged and kept out of the frame loop.
 */
package dev.zenrerex.mc;

import dev.zenrerex.core.util.Log;

/**
 * 每帧钩子。异常只记录日志，不向外传播。
 */
public final class FrameHooks {
    private FrameHooks() {
    }

    /** 帧开始前调用：处理重播渲染队列。 */
    public static void beforeFrame() {
        ZenreRex mc = ZenreRex.get();
        // Until ZenreRex.init has run, the hook does nothing.
        if (mc == null) return;
        try {
            mc.renderService().processQueue();
        } catch (Throwable t) {
            Log.error("Replay render queue failed", t);
        }
    }

    /** 帧结束后调用：通知录制器捕获帧。 */
    public static void afterFrame() {
        ZenreRex mc = ZenreRex.get();
        if (mc == null) return;
        try {
            mc.recorder().onFrameEnd();
        } catch (Throwable t) {
            Log.error("Frame capture failed", t);
        }
    }
}
