/*
 * Creates and destroys the EGL context for a GLSurfaceView. Contexts request client version 2; a
 * creation error is logged, but the context is still returned. On destroy, the core is disposed
 * first, then the EGL context, and then the application's wait dialog is closed on the UI thread.
 */
package com.sap.ve;

import android.opengl.GLSurfaceView;

import com.sap.ve.utils.LogWriter;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class ContextFactory implements GLSurfaceView.EGLContextFactory
{

    /**
     * EGL attribute key for the client API version; createContext pairs it with 2.
     */
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private DVLCore m_core;
    private SurfaceActivity m_activity;
    
    @Override
    public EGLContext createContext( EGL10 egl, EGLDisplay display , EGLConfig eglConfig) {
      int[] contextAttributes = {  EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
      
      EGLContext context = egl.eglCreateContext( display, eglConfig, EGL10.EGL_NO_CONTEXT,
              contextAttributes );
      int error = egl.eglGetError( );
      if( error != EGL10.EGL_SUCCESS) {
            LogWriter.getLogWriter("ERROR", "SurfaceView").logError("Error occured while" +
                    " creating EGL context. error "+error);
      }
      return context;
   }

    public void dismissWaitDialog(){
    	VEViewerApplication application = (VEViewerApplication) m_activity.getApplication();
    	application.dismissWaitDialog();
    }
    
    @Override
    public void destroyContext( EGL10 egl, EGLDisplay display, EGLContext context){
       // The core is disposed while the context being destroyed still exists.
       m_core.dispose();
       egl.eglDestroyContext(display, context);
       // GLSurfaceView calls destroyContext on its GL thread, so the dialog is dismissed through
       // runOnUiThread.
       m_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissWaitDialog();
				
			}
		});
       
    }

    public ContextFactory(DVLCore core, SurfaceActivity activity){
    	m_core = core;
    	m_activity = activity;
    }
   
}
