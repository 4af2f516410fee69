/*
 * A Cocos2dxGLSurfaceView subclass that only passes its context to the superclass constructor.
 */
package org.cocos2dx.shenqi;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {
	public LuaGLSurfaceView(Context context) {
		super(context);
	}
}
