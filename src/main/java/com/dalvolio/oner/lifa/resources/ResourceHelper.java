/*
 * Resource lookups are delegated by reflection to a context whose class exposes public methods
 * such as getString(String,int) and inflateLayout(String,int,ViewGroup,boolean). The constructor
 * resolves those methods once against the context's runtime class and keeps the context only
 * through a SoftReference. Each accessor invokes its method with the stored package name and the
 * resource ID, and on failure logs and returns a fallback value. onDestroy clears the reference,
 * after which getContext throws.
 */
package com.dalvolio.oner.lifa.resources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;

public class ResourceHelper 
{
	private static String TAG = "ResourceHelper"; 
	
	 public final static int TYPE_UNKNOWN 	= 0;
	 public final static int TYPE_DRAWABLE 	= 1;
	 public final static int TYPE_COLOR  	= 2;
	 public final static int TYPE_TEXT  	= 3;
	 public final static int TYPE_DIMEN		= 4;
	 public final static int TYPE_LAYOUT	= 5;
	 public final static int TYPE_RAW	= 10;
	   
	 
	/**
	 * Context providing the resource methods
	 */
	private  SoftReference<Context>  m_refCntx = null;
	/**
	 * Passed as the first argument of every reflective call.
	 */
	private  String m_packageName = null;
	
	private Method m_resManReady  = null;
	private Method m_getString = null;
	private Method m_getDrawable = null;
	private Method m_getColor = null;
	private Method m_getDimensionPixelOffset = null;
	private Method m_inflateLayout = null;
	private Method m_getText = null;
	private Method m_translateID = null;
	
	/**
	 * Matching ignores case, and aliases map to one constant: "Dimension" and "dimen" both give
	 * TYPE_DIMEN, and "string" gives TYPE_TEXT. Null or empty input returns TYPE_UNKNOWN without
	 * logging.
	 */
	public static int getTypeFromString(String type)
	{
		if (type == null || type.length() ==0)
			return TYPE_UNKNOWN;
		 
		switch ( type.toLowerCase() )
		{
		case "drawable" : return ResourceHelper.TYPE_DRAWABLE; 
		case "string"   : return ResourceHelper.TYPE_TEXT;
		case "text"	 	: return ResourceHelper.TYPE_TEXT;
		case "color"	: return ResourceHelper.TYPE_COLOR;
		case "dimen"	: return ResourceHelper.TYPE_DIMEN;
		case "dimension": return ResourceHelper.TYPE_DIMEN;
		case "layout"	: return ResourceHelper.TYPE_LAYOUT;
		case "raw"		: return ResourceHelper.TYPE_RAW;
		}
		 
		Log.d(TAG, TAG + " unknown res type: "+type);
		return TYPE_UNKNOWN;
	}
	
	public ResourceHelper(Context context, String packageName)
	{
		if (context == null)
			throw new IllegalArgumentException("ResourceHelper.constructor: Context must not be null. Use context of (lifa)MainActivity");
		try
		{
			// getMethod finds only public methods, inherited ones included, so the context class
			// must declare them public with exactly these parameter types.
			m_resManReady =	context.getClass().getMethod("isResManReady");
			
				
			m_getString =	context.getClass().getMethod("getString", 
								new Class[] { String.class, int.class } );
			m_getText =	    context.getClass().getMethod("getText", 
								new Class[] { String.class, int.class } );
			m_getDrawable =	context.getClass().getMethod("getDrawable", 
									new Class[] { String.class, int.class } );
			m_getColor =	context.getClass().getMethod("getColor",
									new Class[] { String.class, int.class } );
			m_getDimensionPixelOffset =	context.getClass().getMethod("getDimensionPixelOffset",
									new Class[] { String.class, int.class } );
			m_inflateLayout =	context.getClass().getMethod("inflateLayout", new Class[] 
									 {String.class,  int.class, ViewGroup.class, boolean.class} );
			m_translateID	= context.getClass().getMethod("translateResId", new Class[] 
										 {String.class,  int.class} );
			

			m_packageName = packageName;
						
			// Set last, so if an exception other than NoSuchMethodException is caught below, the
			// reference stays null and any later getContext call throws IllegalStateException.
			m_refCntx = new SoftReference<>( context );
		}
		catch (NoSuchMethodException exc)
		{
			// A missing method aborts construction, while any other exception is only logged
			// below.
			throw new IllegalArgumentException("Context class must implement public methods: getString(string,int), getText(string,int), getDrawable(string,int), m_getColor(string,int),m_getDimensionPixelOffset(string,int),m_inflateLayout(string,int) "); 
		}
		catch(Exception th)
		{
			// Handle NullPointers etc
			Log.e(TAG, TAG + " Unhandled Exception while looking up reflection Methods of context "+context.getClass().getName() );
		}
	}

	/**
	 * Throws both when onDestroy cleared the reference and when the garbage collector reclaimed
	 * the context; callers never receive null.
	 */
	public Context getContext()
	{
		Context cntx = null;
		if ( m_refCntx != null)
			cntx = m_refCntx.get();
		if (cntx == null)
			throw new IllegalStateException("ResourceHelper context has been garbage collected. Make new ResourceHelper object to continue.");
		return cntx;
	}
	/**
	 * This must be called from the ResourceSupportingActivity.onDestroy. it will prevent leaking of the context
	 */
	public void onDestroy()
	{
		// Only five of the Method fields are nulled here; every accessor still fails afterwards
		// because getContext is evaluated and throws first.
		if (m_refCntx!=null)
			m_refCntx.clear();
		
		m_getString  = null;
		m_getColor  = null;
		m_getDimensionPixelOffset = null;
		m_getDrawable = null;
		m_inflateLayout = null;
		
		Log.w(TAG, TAG + " ResoourceHelper onDestroy for "+m_packageName);
	}
	
	/**
	 * @see #isResManReady in ResouceSupportingActivity
	 */
	public boolean isReady()
	{
		try
		{
			// The Boolean result is unboxed; a null return throws inside the try and yields false.
			return  (Boolean)m_resManReady.invoke( getContext() );
		}
		catch (Exception e1)
		{
			Log.e(TAG, TAG + " Exception on calling method isResManReady of "+ getContext().getClass().getName() + ":" + e1.getClass().getSimpleName() );
			Log.e(TAG, TAG + " " + e1.getMessage() );
			e1.printStackTrace();
		}
		return false;
	}
	
	/**
	 * @see #getString in ResouceSupportingActivity
	 */
	public String getString(int rResID)
	{
		try
		{
			return (String)m_getString.invoke( getContext(), new Object [] { m_packageName, Integer.valueOf( rResID ) }  );
		}
		catch (Exception e1)
		{
			// The catch calls getContext again, so when the context is gone, that call's
			// IllegalStateException leaves the method instead of the fallback being returned; the
			// same holds in every accessor.
			Log.e(TAG, TAG + " Exception on calling method getString of "+ getContext().getClass().getName() + ":" + e1.getClass().getSimpleName() );
			Log.e(TAG, TAG + " " + e1.getMessage() );
			e1.printStackTrace();
		}
		return "";
	}
	
	/**
	 * @see #getText in ResouceSupportingActivity
	 */
	public CharSequence getText(int rResID)
	{
		try
		{
			return (CharSequence)m_getText.invoke( getContext(), new Object [] { m_packageName, Integer.valueOf( rResID ) }  );
		}
		catch (Exception e1)
		{
			Log.e(TAG, TAG + " Exception on calling method getText of "+ getContext().getClass().getName() + ":" + e1.getClass().getSimpleName() );
			Log.e(TAG, TAG + " " + e1.getMessage() );
			e1.printStackTrace();
		}
		return "";
	}

	/**
	 * @see #getDrawable in ResouceSupportingActivity
	 */
	public Drawable	getDrawable(int rResID)
	{
		try
		{
			return (Drawable)m_getDrawable.invoke( getContext(), new Object [] { m_packageName, Integer.valueOf( rResID ) }  );
		}
		catch (Exception e1)
		{
			Log.e(TAG, TAG + " Exception on calling method getDrawable of "+ getContext().getClass().getName() + ":" + e1.getClass().getSimpleName() );
			Log.e(TAG, TAG + " " + e1.getMessage() );
			e1.printStackTrace();
		}
		return null;
	}


	
	
	/**
	 * @see #getColor in ResouceSupportingActivity
	 */
	public int	getColor(int rResID)
	{
		try
		{
			// Unboxing the Integer throws into the catch if the method returns null.
			return (Integer)m_getColor.invoke( getContext(), new Object [] { m_packageName, Integer.valueOf( rResID )} );
		}
		catch (Exception e1)
		{
			Log.e(TAG, TAG + " Exception on calling method getColor of "+ getContext().getClass().getName() + ":" + e1.getClass().getSimpleName() );
			Log.e(TAG, TAG + " " + e1.getMessage() );
			e1.printStackTrace();
		}
		// -1 equals 0xFFFFFFFF, which as an ARGB color is opaque white, so this fallback cannot be
		// told apart from that color.
		return -1;
	}
	
	/**
	 * @see #getDimensionPixelOffset in ResouceSupportingActivity
	 */
	public int	getDimensionPixelOffset(int resID)
	{
		try
		{
			return (Integer)m_getDimensionPixelOffset.invoke( getContext(), new Object [] { m_packageName, Integer.valueOf( resID )} );
		}
		catch (Exception e1)
		{
			Log.e(TAG, TAG + " Exception on calling method getDimensionPixelOffset of "+ getContext().getClass().getName() + ":" + e1.getClass().getSimpleName() );
			Log.e(TAG, TAG + " " + e1.getMessage() );
			e1.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * @see #inflateLayout in ResouceSupportingActivity
	 */
	public View inflateLayout(int layoutResID, ViewGroup root, boolean attachToRoot) 
	{
		try
		{	
			return (View)m_inflateLayout.invoke( getContext(), 
								new Object [] { m_packageName, Integer.valueOf(layoutResID), root, Boolean.valueOf(attachToRoot) } );
		}
		catch (Exception e1)
		{
			// Method.invoke wraps an exception thrown by the target in InvocationTargetException,
			// whose own message is usually null. The cause's message, or its type, is therefore
			// logged instead.
			Log.e(TAG, TAG + " Exception on calling method inflateLayout of "+ getContext().getClass().getName() + ":" + e1.getClass().getSimpleName() );
			if (e1.getCause()==null)
				Log.e(TAG, TAG + " " + e1.getMessage() );
			else if (e1.getCause().getMessage()!=null)
				Log.e(TAG, TAG + " " + e1.getCause().getMessage() );
			else
				Log.e(TAG, TAG + " inner exception is of type = "+ e1.getCause().getClass().getName() );
				
			e1.printStackTrace();
		}
		return null;
	}
		
	/**
	 * @see #translateResId in ResouceSupportingActivity
	 * @return an array of size 2
	 */
	public int[] translateId(int resourceId)
	{
		try
		{	
			return (int[])m_translateID.invoke( getContext(), new Object [] {m_packageName, Integer.valueOf(resourceId)  } );
		}
		catch (Exception e1)
		{
			Log.e(TAG, TAG + " Exception on calling method translateResId of "+ getContext().getClass().getName() + ":" + e1.getClass().getSimpleName() );
			Log.e(TAG, TAG + " " + e1.getMessage() );
			e1.printStackTrace();
		}
		// The fallback keeps the given ID in the first slot and 0 in the second, matching the
		// two-element shape.
		return new int[] { resourceId, 0 };
	}
	
	
}
