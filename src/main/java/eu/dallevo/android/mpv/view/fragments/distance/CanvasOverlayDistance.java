/*
 * Draws a human silhouette bitmap over the view at a size derived from a distance. One finger
 * drags the silhouette, and a two-finger pinch reports a step towards a nearer or farther
 * distance. setup loads and rescales the bitmap on a background thread, and chargement keeps
 * onDraw from drawing until the load ends. setDistance turns metres and the camera focal length
 * into the silhouette's pixel height and width, keeping its centre at the same fraction of the
 * view. onTouch dispatches events by pointer count. A drag moves hommeX/hommeY from the last
 * remembered corner, while a pinch only sends -1, 0 or 1 to the listener.
 */
package eu.dallevo.android.mpv.view.fragments.distance;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import eu.dallevo.android.mpv.R;

import unnamed.AppUtils;
import unnamed.NetworkCalc;
import unnamed.UpdateDistanceListener;

public class CanvasOverlayDistance extends View implements View.OnTouchListener
{
	final private double	referenceFocal	= 1800;							// En pixel
	final private double	rapportImageSilhouette= 0.392;					// hauteur de la silhouette = 2048 px
	
	/**
	 * Silhouette height in view pixels, set by setDistance. It is 0 until then, so the target
	 * rectangle is empty.
	 */
	private double			hauteurPixelHomme	= 0d;
	
	private double			largeurPixelHomme	= 0d;
	
	/**
	 * hommeX/hommeY are the silhouette's top-left corner. dernierX/dernierY hold the corner saved
	 * at the end of the last drag, and the next drag is offset from it.
	 */
	private float			hommeX			= 0, hommeY = 0, dernierX = 0, dernierY = 0;
	
	private Paint			paintRouge;
	
	private Paint			paintContour;
	
	/**
	 * When true, onDraw ignores hommeX/hommeY and centres the silhouette.
	 */
	private boolean			centrer			= true;
	
	private Bitmap			hommeBitmap;
	
	private RectF			positionSource;
	
	private RectF			positionTarget;
	
	private Matrix			matrix;
	
	private double			distance;
	
	private UpdateDistanceListener		distanceListener;
	
	/**
	 * Finger spacing at the previous pinch event; -1 means not yet measured.
	 */
	double					baseDistance	= -1;
	
	/**
	 * zoomActif and deplActif record which gesture ran last, so a switch between a pinch and a
	 * drag can rebase positions.
	 */
	private boolean			zoomActif		= false;
	
	private boolean			deplActif		= false;
	
	private float			startX			= 0;
	
	private float			startY			= 0;
	
	/**
	 * x/y hold the last pointer position during a drag, or the centred corner after recenter.
	 * setDistance treats both being zero as never positioned.
	 */
	private float			x				= 0;
	
	private float			y				= 0;
	
	private float			pendingX		= 0;
	
	private float			pendingY		= 0;
	
	/**
	 * True while the bitmap loads. onDraw draws nothing meanwhile, because hommeBitmap and
	 * positionSource are not set yet.
	 */
	private boolean			chargement		= false;
	
	
	public CanvasOverlayDistance(Context context)
	{
		super(context);
		// This constructor calls setup directly, without the edit-mode check that the other two
		// use.
		setup();
	}
	
	
	public CanvasOverlayDistance(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}
	
	public CanvasOverlayDistance(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	
	// ==================== Initialisations ====================
	
	private void init(AttributeSet attrs)
	{
		if (!isInEditMode())
		{
			setup();
		}
	}
	
	private void handleSingleTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			//début
			//start correspond à la position du doigt
			startX = event.getX();
			startY = event.getY();
			// Forgets the pinch spacing so the next pinch measures afresh.
			baseDistance = -1;
			break;
		
		case MotionEvent.ACTION_MOVE:
			if (zoomActif)
			{
				// si on passe d'un zoom à un déplacement, on temporise
				zoomActif = false;
				startX = event.getX();
				startY = event.getY();
				baseDistance = -1;
				// Rebasing start and the saved corner on the current finger keeps the silhouette
				// from jumping when a pinch turns into a drag.
				rememberPosition(false);
			}
			//mouvement
			deplActif = true;
			x = event.getX();
			y = event.getY();
			// Example: saved corner (100, 200), finger moved from (50, 50) to (80, 40), giving a
			// corner of (130, 190).
			hommeX = dernierX + (x - startX);
			hommeY = dernierY + (y - startY);
			break;
		
		case MotionEvent.ACTION_UP:
			//Fin du déplacement
			baseDistance = -1;
			// Saves the corner so the next drag continues from here.
			rememberPosition(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			rememberPosition(true);
			break;
		}
	}
	
	
	private void setup()
	{
		chargement = true;
		
		int max_size = 2048;
		
		// The cast requires the view's context to be an Activity.
		int epaisseur = AppUtils.dpToPx((Activity) getContext(), 1);
		
		distance = 100;
		
		// Placeholder rectangle; onDraw sets it again before every draw.
		positionTarget = new RectF(x, y, x + (float) distance, y + (float) distance);
		
		paintRouge = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintRouge.setColor(Color.RED);
		
		paintContour = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintContour.setColor(Color.GREEN);
		paintContour.setStyle(Paint.Style.STROKE);
		paintContour.setStrokeWidth(epaisseur);
		
		matrix = new Matrix();
		
		new AsyncTask<Resources, Integer, Void>()
		{
			protected Void doInBackground(Resources... res)
			{
				try
				{
					hommeBitmap = AppUtils.decodeSampledBitmapFromResource(res[0], R.drawable.madame,
							max_size, max_size);
					
					AppUtils.logDebug("madame chargé avec : w = " + hommeBitmap.getWidth() + "    h = " + hommeBitmap.getHeight());
					// Rescales to a height of 2048 px, keeping the aspect ratio. For example, a
					// 1000×2500 image becomes 819×2048.
					hommeBitmap = Bitmap.createScaledBitmap(hommeBitmap,
							(int) (max_size * ((double) hommeBitmap.getWidth() / (double) hommeBitmap.getHeight())),
							max_size, true);
					
					AppUtils.logDebug("madame chargé avec : w = " + hommeBitmap.getWidth() + "    h = " + hommeBitmap.getHeight());
					positionSource = new RectF(0, 0, hommeBitmap.getWidth(),
							hommeBitmap.getHeight());
				}
				catch (Exception e)
				{
					AppUtils.logVerbose("Erreur de chargement de la silhouette");
					positionSource = new RectF(0, 0, 0, 0);
				}
				
				chargement = false;
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				// Cleared again on the main thread, where invalidate triggers the first real draw.
				chargement = false;
				invalidate();
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources());
		
		
		
		// On écoute nous-mêmes les évenement tactile
		setOnTouchListener(this);
	}
	
	
	private void handlePinch(View v, MotionEvent event)
	{
		
		switch (event.getAction())
		{
		//on ne se préoccupe jamais du début et de la fin, si jamais le déplacement était actif, on s'ajuste dessus. Sinon, on ne fait rien 
		
			case MotionEvent.ACTION_MOVE:
				if (deplActif)
				{
					deplActif = false;				
					// Saves the drag's end position before the pinch takes over.
					rememberPosition(true);
				}
				zoomActif = true;
				
				// Euclidean distance between the first two pointers.
				double distance = Math.sqrt(Math.pow(event.getX(1) - event.getX(0), 2) + Math.pow(event.getY(1) - event.getY(0), 2));
				
				if (baseDistance == -1)
					baseDistance = distance;
				
				double sensDuMouvement = 0;
				
				// A change of more than 2.5 px counts as one step: closing fingers give 1, opening
				// fingers give -1, and smaller jitter gives 0. Example: base 200 and now 196 gives
				// 1.
				if (baseDistance - distance > 2.5)
					sensDuMouvement = 1;
				else
					if (baseDistance - distance < -2.5)
						sensDuMouvement = -1;
				
				AppUtils.logDebug("distanceDeBase=" + baseDistance + "    distance=" + distance + "     unite=" + sensDuMouvement);
				if (distanceListener != null)
					distanceListener.onDistanceUpdate((int) sensDuMouvement);
				// Compared with the previous event rather than the gesture start, so each event
				// sends at most one unit step.
				baseDistance = distance;
			default:
				
		}
	}
	
	public void recenter()
	{
		AppUtils.logDebug("recentrer");
		// Places the top-left corner so that the silhouette's centre sits at the view centre.
		// Example: view width 1080 and silhouette width 200 give x = 440.
		x = getWidth() / 2.0F - (float) largeurPixelHomme / 2.0F;
		y = getHeight() / 2.0F - (float) hauteurPixelHomme / 2.0F;
		
		AppUtils.logDebug("x :" + x + "    y :" + y);
		
		hommeX = x;
		hommeY = y;
		
		rememberPosition(true); //conserve la position actuelle
		
		invalidate();
	}
	
	/**
	 * Stores the current corner as the base the next drag offsets from.
	 */
	public void rememberPosition(boolean force)
	{
		dernierX = hommeX;
		dernierY = hommeY;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (isInEditMode())
			return;
		if(chargement)
			return;
			
		if (centrer)
		{
			float l = getWidth() / 2.0F - (float) largeurPixelHomme / 2.0F;  //déplacement / 2 - l'homme a droite
			float h = getHeight() / 2.0F - (float) hauteurPixelHomme / 2.0F; //centre - l'homme vers le haut
			positionTarget.set(l, h, (float) largeurPixelHomme + l, (float) hauteurPixelHomme + h); // on defini sa position
		} else {
			positionTarget.set(hommeX, hommeY, hommeX + (float) largeurPixelHomme, hommeY + (float) hauteurPixelHomme);
		}
		// START scales the bitmap into the target keeping its aspect ratio, aligned to the
		// top-left.
		matrix.setRectToRect(positionSource, positionTarget, Matrix.ScaleToFit.START);
		canvas.drawBitmap(hommeBitmap, matrix, paintRouge);
	}
	
	/**
	 * Detecte les touch sur l'écran, et appelle les bonnes méthodes
	 * 
	 * @see View.OnTouchListener#onTouch(View, MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// With three or more pointers nothing is handled, but the event is still consumed and the
		// view redrawn.
		switch (event.getPointerCount())
		{
		case 1:
			handleSingleTouch(v, event);
			break;
		
		case 2:
			handlePinch(v, event);
			break;
		}
		
		invalidate();
		// Returning true keeps the later events of the gesture coming to this view.
		return true;
	}
	
	/**
	 * Center la vue
	 * 
	 * @param centrer
	 */
	public void setCentre(boolean centrer)
	{
		this.centrer = centrer;
	}
	
	/**
	 * Défini la distance à afficher
	 * 
	 * @param metres
	 * @param focalLengthPixel Focale en pixel, retourné par la camera
	 */
	public void setDistance(double metres, float focalLengthPixel)
	{
		AppUtils.logDebug("Focal camera :" +focalLengthPixel);
		this.distance = metres;
		
		AppUtils.logDebug("hommeX :" + hommeX +"    hommeY :" + hommeY);
		AppUtils.logDebug("largeurPixelHomme :" + largeurPixelHomme +"    hauteurPixelHomme :" + hauteurPixelHomme);
		AppUtils.logDebug("getWidth :"+ getWidth() +"    getHeight :"+ getHeight());
		
		//position relative de l'homme (en %) afin de le replacer pour le padding
		double px = (hommeX + largeurPixelHomme / 2) / getWidth(); //valeur en %
		// px and py are the silhouette centre as a fraction of the view size, taken before
		// resizing. Example: corner 440 and width 200 in a 1080-wide view give px 0.5.
		double py = (hommeY + hauteurPixelHomme / 2) / getHeight(); //valeur en %
		
		AppUtils.logDebug("px :" +px+"    py :"+py);
		
		// p is the silhouette height as a fraction of the view height. The distance is scaled by
		// 1000 before it is passed to NetworkCalc.ratio.
		double p = referenceFocal / NetworkCalc.ratio(1000 * metres, focalLengthPixel, NetworkCalc.CableSize._1_3);
		hauteurPixelHomme = getHeight() * p;
		// The width follows from the fixed width-to-height ratio of the silhouette.
		largeurPixelHomme = hauteurPixelHomme * rapportImageSilhouette;
		
		AppUtils.logDebug("getHeight :"+ getHeight() +"    rapportImageSilhouette :"+ rapportImageSilhouette);
		
		if(!centrer) {
			//si la dernière position était un centrage
			if ( x == 0 && y == 0 ){
				recenter();
			}else{
				
				//A ce stade, x et y indique la position de l'homme et non du pointeur
				//largeurPixelHomme indique la taille de la bitmap
				hommeX = (float) (getWidth() * px - (float) largeurPixelHomme / 2.0F);
				hommeY = (float) (getHeight() * py - (float) hauteurPixelHomme / 2.0F);
			}
		}
		AppUtils.logDebug("new hommeX :" + hommeX +"   new hommeY :" + hommeY);
		AppUtils.logDebug("distance :"+ metres + "   getHeight:"+getHeight() +"   p:"+ p + "    h:"+hauteurPixelHomme+"      l:"+largeurPixelHomme);
		
		invalidate();
	}
	
	public void setUpdateDistanceListener(UpdateDistanceListener updateDistanceListener)
	{
		this.distanceListener = updateDistanceListener;
	}
}
