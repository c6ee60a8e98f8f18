/*
 * Routes timed-text and closed-caption data from the player engine to a renderer chosen by a
 * numeric text type, and pushes user caption styling into those renderers. renderClosedCaption
 * stores the incoming type in m_currentCaptionType, and clearCaptionString reads it later to
 * choose which renderer to blank. Drawing work is posted to a static Handler. The renderer fields
 * are public and are filled in from outside. initRenderView, setCEA608RenderMode and the style
 * methods use them without null checks, so they must be assigned first; reset sets them back to
 * null.
 */
package com.cydara.media.widgets;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nexstreaming.nexplayerengine.NexCaptionRenderer;
import com.nexstreaming.nexplayerengine.NexCaptionRendererForTimedText;
import com.nexstreaming.nexplayerengine.NexCaptionRendererForWebVTT;
import com.nexstreaming.nexplayerengine.NexClosedCaption;

import java.io.UnsupportedEncodingException;

public class CaptionRenderer {

    /**
     * Shared by every instance and created during class initialization, so it binds to the Looper
     * of the thread that first loads this class; every posted Runnable below runs on that thread.
     */
    private final static Handler mHandler = new Handler();

    private final static String LOG_TAG = "CaptionRenderer";
    /**
     * -1 until the first caption arrives; no branch in clearCaptionString matches it, so only the
     * WebVTT check there can act.
     */
    private int m_currentCaptionType = -1;

    /**
     * Each of these flags is set to true when the first data of its kind arrives and is never
     * cleared in this class.
     */
    public boolean isUse3GPPTT = false;
    public boolean isUseTTML = false;
    public boolean isUseWebVTT = false;
    /**
     * Set to true inside the posted CEA-608 Runnable after each frame is handed to the renderer.
     */
    public boolean mNoti608Channel;
    public int mCEA608CaptionChannel = 1;
    /**
     * Time array of the last TTML cue that carried text; written only on the handler thread, and
     * compared against the next empty cue to decide whether to blank the view.
     */
    private int[] mLastTimeData;
    /**
     * Null until assigned by the owner and again after reset.
     */
    public NexCaptionRendererForTimedText mCaptionRendererFor3GPP = null;
    public NexCaptionRenderer mCEA608Renderer = null;
    public NexCaptionRendererForWebVTT mCaptionRendererForWebVTT = null;
    private IListener mListener = null;
    CaptionSettings mUserCaptionSettings = null;

    /**
     * Both overloads only call initRenderView, so mCEA608Renderer must already be set.
     */
    public void createRenderView(Activity activity) {

        initRenderView();
    }

    public void createRenderView(View view) {

        initRenderView();
    }

    /**
     * Gives the CEA-608 renderer a border of 10 on both axes.
     */
    public void initRenderView() {

        mCEA608Renderer.setM_border_X(10);
        mCEA608Renderer.setM_border_Y(10);
    }

    /**
     * The same object is kept for getCaptionSettings and applied at once to all styled caption
     * types.
     */
    public void setCaptionSettings(CaptionSettings captionSettings)
    {
        
        mUserCaptionSettings = captionSettings;
      applyCaptionSettings(mUserCaptionSettings);
    }

    public CaptionSettings getCaptionSettings()
    {
      
      return mUserCaptionSettings;
    }

  

  /**
   * Type 37 stands for the 5/32/37 group, 20 for 20/21, and 48 for WebVTT; type 17 matches no
   * group in the change methods, so for it only the WebVTT font step has any effect. Each group
   * needs its renderer non-null.
   */
  public void applyCaptionSettings(CaptionSettings captionSettings)
  {
      setCaptionSettingsForType(20, captionSettings);
      setCaptionSettingsForType(17, captionSettings);
      setCaptionSettingsForType(37, captionSettings);
      setCaptionSettingsForType(48, captionSettings);
  }

    /**
     * The WebVTT font is set to Typeface.DEFAULT_BOLD whenever that renderer exists, whatever
     * captionType is, so it is set four times per applyCaptionSettings call.
     */
    private void setCaptionSettingsForType(final int captionType, CaptionSettings captionSettings) {

        changeFontColorOrOpacity(captionType, captionSettings);
        changeFontSize(captionType, captionSettings);
        changeFontColorOpacity(captionType, captionSettings);
        changeFontEdgeStyle(captionType, captionSettings);
        changeBackGroundColorOrOpacity(captionType, captionSettings);
        changeWindowColorOrOpacity(captionType, captionSettings);
        
        if(mCaptionRendererForWebVTT!=null) {
            mCaptionRendererForWebVTT.setFonts(null, Typeface.DEFAULT_BOLD, null, null);           
        }

     
    }
    
 
    /**
     * data is dereferenced at once, so it must not be null. Types 20/21 go to the CEA-608
     * renderer, 32 to the 3GPP renderer, 5 and 37 are decoded here as TTML and written into
     * subtitleView, 48 goes to WebVTT, 17 is dropped, and any other type is decoded as plain text
     * by renderSubtitle.
     */
    public void renderClosedCaption(final TextView subtitleView, final NexClosedCaption data, final int captionMode,final String closedCaptionEncodingType ,final int videoOutputPosition){

        final int textType = data.getTextType();
        // In caption mode 1, CEA-608 data (types 20 and 21) is ignored
        boolean bIgnoreCaptionData = (captionMode == 1)
                && ((textType == 20)
                || (textType == 21));

        if (!bIgnoreCaptionData) {
            
           // Recorded for every type that is not ignored, including 17 and those handled by
           // renderSubtitle. clearCaptionString acts only on 5/32/37/48/20/21.
           m_currentCaptionType = textType;

            Log.d(LOG_TAG, " renderClosedCaption is called..  "+ m_currentCaptionType );
        if (m_currentCaptionType == 20
                || m_currentCaptionType == 21) {
            
                // The Runnable captures data, so the renderer reads it later on the handler
                // thread, not during this call.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("CaptionRenderer", (new StringBuilder(" mCaptionMode ")).append(captionMode).toString());
                        mCEA608Renderer.SetData(data);                                   
                        mCEA608Renderer.invalidate();
                        mNoti608Channel =true;
                    }
                });
            } 
            else if(m_currentCaptionType == 17) {
                // nothing is rendered for this caption type
            }
            else if (m_currentCaptionType == 32) {

               
            	mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCaptionRendererFor3GPP.setData(data);
                        mCaptionRendererFor3GPP.invalidate();
                    }
                });
            	
                

                if (isUse3GPPTT == false) {
                    isUse3GPPTT = true;
                }

                // Coordinates are read and passed to the listener on the calling thread, so the
                // listener can run before the posted 3GPP render does.
                int[] nTextboxCoord = data.getTextboxCoordinatesFor3GPPTT();

                if (mListener != null) {
                    mListener.onVideoOutputPositionChange(videoOutputPosition, nTextboxCoord);
                }
            }
        
            else if(m_currentCaptionType == 37 || m_currentCaptionType == 5 ){
            	
                if(!isUseTTML) {
                    isUseTTML = true; 
                }
                
                // TTML text is written to subtitleView, but this check still reads the 3GPP
                // renderer, so it must be set for types 5 and 37. A scale ratio of -1.0f makes the
                // listener get null coordinates.
                if (mCaptionRendererFor3GPP.getScaleRatio() == -1.0f) {
					
                	if(mListener!=null)
                	mListener.onVideoOutputPositionChange(videoOutputPosition, null);
				}
                
				if(data != null)
				{
					   final String strTTML;

				       {
					        byte[] bArray;
	
					        // Decoding happens on the calling thread. A null byte array yields a
					        // null strTTML, which the Runnable treats as an empty cue.
					        bArray = data.getTextDataforTTML();
					        if(bArray == null)
					        {
					        	strTTML = null;
					        }else {
									String decodedTTML;
									try {
										decodedTTML = new String(bArray, 0,bArray.length, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										decodedTTML = null;
									}
									strTTML = decodedTTML;
								}
				       }

				        
				        
				       mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        // An empty cue clears the view only when mLastTimeData[1] <=
	                        // timeData[2]. For example, a stored value of 5000 and an incoming
	                        // 5000 clear the text, while an incoming 4000 keeps it. With no
	                        // earlier text cue or no time data, the text stays.
	                        int timeData[] = data.getTTMLTimeData2Array();
	                        if(strTTML == null)
	                        {
	                        	if(mLastTimeData!=null) {
	                        	  if(timeData!=null) {
	                        		if(mLastTimeData[1] <= timeData[2]) {
	                        			subtitleView.setText("");
	                        		   }
	                        		}
	                        	}
	                        }
	                        else
	                        {
	                            mLastTimeData = timeData;
	                            // Html.fromHtml(...).toString() strips markup to plain text, so
	                            // "<b>Hi</b>" is shown as "Hi".
	                            subtitleView.setText(Html.fromHtml(strTTML).toString());
	                        }
	                    }
	                	});
				}
            }
            
    	 else if (m_currentCaptionType == 48){
    		
    		  Log.d(LOG_TAG, "call webvtt textrenderrender");
    		// Unlike the 3GPP path, no listener call is made for WebVTT.
    		mHandler.post(new Runnable(){
    		   public void run(){	   
    			   Log.d(LOG_TAG, "call webvtt sub");
    			   mCaptionRendererForWebVTT.setData(data);
                   mCaptionRendererForWebVTT.invalidate();
               }
           });
    		  if(!isUseWebVTT){
    			  isUseWebVTT = true;
    		  }
    	 }
            

            else
            {
        	  // Reached for every type not matched above, including unknown ones.
        	  renderSubtitle(data, subtitleView, closedCaptionEncodingType);

            }
            
        } else {
            Log.v(LOG_TAG, " Ignoring 608 caption data due to preference set to 708, " +
                    "captionMode:" + captionMode + ", captionType:" + textType);
        }
    }
    

  /**
   * A null payload shows an empty string. If the charset name is not supported, decodedText stays
   * null and null is passed to setText.
   */
  private void renderSubtitle(final NexClosedCaption data, final TextView subtitleView, final String closedCaptionEncodingType) {

    final String subtitleText;
    if (data.getTextData() == null) {
      subtitleText = "";
    } else {
      String decodedText = null;
      try {
        // Both branches decode with the caller-supplied charset name; the engine's encoding type
        // is only logged.
        if (data.getEncodingType() == 0) {
          decodedText = new String(data.getTextData(), 0, data.getTextData().length, closedCaptionEncodingType);
          Log.d("CaptionRenderer", (new StringBuilder("SMI : encoding :")).append(data.getEncodingType()).append("cap:").append(decodedText).toString() );
        } else {
          decodedText = new String(data.getTextData(), 0, data.getTextData().length, closedCaptionEncodingType);
          Log.d("CaptionRenderer", (new StringBuilder("SMI : encoding :")).append(data.getEncodingType()).append("cap:").append(decodedText).toString() );
        } 
      } catch (UnsupportedEncodingException e) {
        Log.d("CaptionRenderer", "SMI : UnsupportedEncodingException" );
        e.printStackTrace();
      }
      subtitleText = decodedText;
    }
    // setText is posted so it runs on the handler thread, like the other render paths.
    mHandler.post(new Runnable() {

      public void run() {

        subtitleView.setText(subtitleText);

      }

    });
  }


    /**
     * Only the renderer references are cleared; the flags, listener, settings and
     * m_currentCaptionType remain, so later style or clear calls for a matching type will
     * dereference null until the renderers are assigned again.
     */
    void  reset (){
        mCaptionRendererFor3GPP=null;
        mCaptionRendererForWebVTT=null;
        mCEA608Renderer=null;
        mCaptionRendererFor3GPP=null;
    
        
    }

/**
 * Runs directly on the calling thread rather than through mHandler. WebVTT is cleared whenever its
 * renderer exists, and after that the branch follows the last recorded type.
 */
public void clearCaptionString() {
  Log.d("CaptionRenderer", (new StringBuilder(" clear Caption string : ")).append(m_currentCaptionType).toString() );
  if(mCaptionRendererForWebVTT!=null) {
      mCaptionRendererForWebVTT.clear();
      mCaptionRendererForWebVTT.invalidate();
  }
    if (m_currentCaptionType == 5
            || m_currentCaptionType == 32
            || m_currentCaptionType == 37) {

        mCaptionRendererFor3GPP.clear();
        mCaptionRendererFor3GPP.invalidate();

    }
    else if(m_currentCaptionType == 48)
    {
        mCaptionRendererForWebVTT.clear();
        mCaptionRendererForWebVTT.invalidate();
        
    }
    else if (m_currentCaptionType == 20
            || m_currentCaptionType == 21) {
        
        Log.d("CaptionRenderer", (new StringBuilder("mCEA608Renderer.makeBlankData()")).toString() );
        // The CEA-608 renderer is blanked with makeBlankData.
        mCEA608Renderer.makeBlankData();
        mCEA608Renderer.invalidate();
        
    }

  }

/**
 * Values of mNCaptionFontStyle outside 0 to 4 leave the edge effect unchanged.
 */
void changeFontEdgeStyle(int captionType,CaptionSettings captionSettings ){
	Log.d(LOG_TAG, " changeFontStyle () is called.. ");
    switch (captionSettings.mNCaptionFontStyle) {
    case 0: // style : Reset
        resetFontStyle(captionType);
        break;
    case 1: // style : Drop Shadow
        setDropShadowStyle(captionType,captionSettings);
        break;
    case 2: // style : Raised
        setRaisedStyle(captionType,captionSettings);
        break;
    case 3: // style : Depressed
        setDepressedStyle(captionType,captionSettings);
        break;
    case 4: // style : Uniform
        setUniformStyle(captionType,captionSettings);
        break;
    }


}


/**
 * Sets the same foreground colour and opacity as changeFontColorOrOpacity, using the same type
 * groups.
 */
void changeFontColorOpacity(final int captionType, CaptionSettings captionSettings){
    Log.d(LOG_TAG, " changeFontColorOpacity () is called..  mode : " + captionType + " color : " + captionSettings.mFontColor);
    if (captionType == 5
            || captionType == 32
            || captionType == 37) {
        mCaptionRendererFor3GPP.setFGCaptionColor(captionSettings.mFontColor,
                        captionSettings.mCaptionTextOpacity);
    } else if (captionType == 20
            || captionType == 21)
    {
        mCEA608Renderer.setFGCaptionColor(captionSettings.mFontColor,
                        captionSettings.mCaptionTextOpacity);

    }
    else if(captionType == 48 )
    {
          mCaptionRendererForWebVTT.setFGCaptionColor(captionSettings.mFontColor, captionSettings.mCaptionTextOpacity);
    }

    
}

/**
 * The font shadow colour and opacity serve as the edge colour for every edge style below.
 */
void setDropShadowStyle(int captionType,CaptionSettings captionSettings){
	
	if (captionType == 5 || captionType == 32 || captionType == 37)
		mCaptionRendererFor3GPP.setShadowWithColor(true,
				captionSettings.mFontShadowColor,
				captionSettings.mFontShadowOpacity);
    else if(captionType == 48 )
    {
        
        mCaptionRendererForWebVTT.setShadowWithColor(true, captionSettings.mFontShadowColor, captionSettings.mFontShadowOpacity);
    }
		
	else if (captionType == 20
			|| captionType == 21)
		mCEA608Renderer.setShadowWithColor(true,
				captionSettings.mFontShadowColor,
				captionSettings.mFontShadowOpacity);
	
}

/**
 * The 3GPP and CEA-608 renderers use setRaiseWithColor, while WebVTT uses setRaisedWithColor.
 */
void setRaisedStyle(int captionType,CaptionSettings captionSettings ){
	
	if (captionType == 5 || captionType == 32 || captionType == 37)
		mCaptionRendererFor3GPP.setRaiseWithColor(true,
				captionSettings.mFontShadowColor,
				captionSettings.mFontShadowOpacity);
    else if(captionType == 48 )
        mCaptionRendererForWebVTT.setRaisedWithColor(true, captionSettings.mFontShadowColor, captionSettings.mFontShadowOpacity);
		
	else if (captionType == 20
			|| captionType == 21)
		mCEA608Renderer.setRaiseWithColor(true,
				captionSettings.mFontShadowColor,
				captionSettings.mFontShadowOpacity);
	
}

/**
 * Stroke width is 1.0 for the 3GPP and CEA-608 renderers and 1.5 for WebVTT. The CEA-608 call
 * takes no opacity.
 */
void setUniformStyle(int captionType,CaptionSettings captionSettings ){
	
	if (captionType == 5 || captionType == 32 || captionType == 37)
		mCaptionRendererFor3GPP.setCaptionStroke(
				captionSettings.mFontShadowColor,
				captionSettings.mFontShadowOpacity, 1.0f); 
    else if(captionType == 48 )
        mCaptionRendererForWebVTT.setCaptionStroke(captionSettings.mFontShadowColor, captionSettings.mFontShadowOpacity, 1.5f);
		
	else if (captionType == 20
			|| captionType == 21)
		mCEA608Renderer.setCaptionStroke(
				captionSettings.mFontShadowColor, 1.0f); 
	
} 

void setDepressedStyle(int captionType,CaptionSettings captionSettings ){
	
	if (captionType == 5 || captionType == 32 || captionType == 37)
		mCaptionRendererFor3GPP.setDepressedWithColor(true,
				captionSettings.mFontShadowColor,
				captionSettings.mFontShadowOpacity);
    else if(captionType == 48 )
        mCaptionRendererForWebVTT.setDepressedWithColor(true, captionSettings.mFontShadowColor, captionSettings.mFontShadowOpacity);
		
	else if (captionType == 20
			|| captionType == 21)
		mCEA608Renderer.setDepressedWithColor(true,
				captionSettings.mFontShadowColor,
				captionSettings.mFontShadowOpacity);
	
}

/**
 * Clears the edge effect on the renderer for the given group. Types outside the three groups do
 * nothing.
 */
void resetFontStyle( int captionType ){
	
	if (captionType == 5 || captionType == 32 || captionType == 37) 
		mCaptionRendererFor3GPP.resetEdgeEffect();
	else if(captionType == 48 )
	{
	    mCaptionRendererForWebVTT.resetEdgeEffect();
	}
	else if (captionType == 20
			|| captionType == 21)
		mCEA608Renderer.resetEdgeEffect();
	
}

void changeFontColorOrOpacity(int captionType,CaptionSettings captionSettings ){
	
	if (captionType == 5 || captionType == 32 || captionType == 37)
		mCaptionRendererFor3GPP.setFGCaptionColor(captionSettings.mFontColor,
				captionSettings.mCaptionTextOpacity);
	else if(captionType == 48 )
	    mCaptionRendererForWebVTT.setFGCaptionColor(captionSettings.mFontColor, captionSettings.mCaptionTextOpacity);
		
	else if (captionType == 20
			|| captionType == 21) {
		
		mCEA608Renderer.setFGCaptionColor(captionSettings.mFontColor,
				captionSettings.mCaptionTextOpacity);
	}
}

/**
 * The same mNCaptionFontSize value goes to each renderer unscaled, through a different method per
 * renderer.
 */
void changeFontSize( int  captionType,CaptionSettings captionSettings){

	 if (captionType == 5
                || captionType == 32
                || captionType == 37) {
		 mCaptionRendererFor3GPP.setFontSize(captionSettings.mNCaptionFontSize);
	}
    else if(captionType == 48 )
        mCaptionRendererForWebVTT.setTextSize(captionSettings.mNCaptionFontSize);
        
	else if (captionType == 20
			|| captionType == 21) {

      
        Log.d("CaptionRenderer", (new StringBuilder(" finalSize : ")).append(captionSettings.mNCaptionFontSize).toString() );
		mCEA608Renderer.changeTextSize(captionSettings.mNCaptionFontSize);
	} 
	
} 

/**
 * Type 17 and unknown types leave window colour untouched.
 */
void changeWindowColorOrOpacity(int captionType,CaptionSettings captionSettings ){
	if (captionType == 5 || captionType == 32 || captionType == 37)
		mCaptionRendererFor3GPP.setCaptionWindowColor(captionSettings.mWindowColor,
				captionSettings.mWindowOpacity);
	else if(captionType == 48 )
	    mCaptionRendererForWebVTT.setCaptionWindowColor(captionSettings.mWindowColor, captionSettings.mWindowOpacity);
		
	else if (captionType == 20
			|| captionType == 21) {
		
		mCEA608Renderer.setWindowColor(captionSettings.mWindowColor,
				captionSettings.mWindowOpacity);
	} 
	
}

void changeBackGroundColorOrOpacity(int captionType,CaptionSettings captionSettings ){
	
	 
	int finalBGOpacity = captionSettings.mCaptionBackGroundOpacity;

	// Background style 8 forces opacity to 0 whatever the opacity setting is, so opacity 255 with
	// background 8 is sent as 0.
	if (captionSettings.mNCaptionBackGround == 8) { 
		finalBGOpacity = 0; 
	}

	if (captionType == 5 || captionType == 32 || captionType == 37) {
		mCaptionRendererFor3GPP.setBGCaptionColor(captionSettings.mBackGroundColor,
				finalBGOpacity);
	} else if (captionType == 20
    		|| captionType == 21) {
		mCEA608Renderer.setBGCaptionColor(captionSettings.mBackGroundColor,
				finalBGOpacity);
	}
    else if (captionType == 48 )
               mCaptionRendererForWebVTT.setBGCaptionColor(captionSettings.mBackGroundColor, finalBGOpacity);
	
     
}

/**
 * Forwarded directly; mCEA608Renderer must be set.
 */
public void setCEA608RenderMode(int mode){
    mCEA608Renderer.setMode(mode);
}

/**
 * Holds one listener; each call replaces it, and null stops the notifications.
 */
public void setListener(IListener listener){
    mListener = listener;
}


/**
 * textboxCoord holds the 3GPP text box for type 32 and is null when raised from the TTML scale
 * check.
 */
public interface IListener {
    void onVideoOutputPositionChange(int videoOutputPosition, int[] textboxCoord);
}


}
