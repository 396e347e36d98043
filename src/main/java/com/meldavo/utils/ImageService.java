/*
 * A bound service that downloads bitmaps on a thread pool and hands each result to its listener
 * through a Handler built in onCreate, which runs on the main thread. Clients bind, get the
 * service from ServiceBinder, and queue URLs with addImageRequest. The requests map keeps each
 * pending task's Future by URL so cancelImageRequest can drop it. A finished task reports only if
 * its URL is still in the map and its bitmap is not null, and all map access holds the service's
 * monitor.
 */
package com.meldavo.utils;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.meldavo.service.LoadImageManager;

import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageService extends Service
{

	private LinkedBlockingLIFOQueue<Runnable> queue;
	private ThreadPoolExecutor threadPool;
	private HashMap<String, Future<?>> requests;
	private ServiceBinder binder;
	private ImageListenerHandler handler;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.binder = new ServiceBinder();
		this.queue = new LinkedBlockingLIFOQueue<Runnable>();
		// The pool starts with one core thread. Per ThreadPoolExecutor rules, more threads up to
		// six are added only when the LIFO queue refuses an offer.
		this.threadPool = new ThreadPoolExecutor(1, 6, 100L, TimeUnit.MILLISECONDS, this.queue);
		this.requests = new HashMap<String, Future<?>>();
		this.handler = new ImageListenerHandler();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public class ServiceBinder extends Binder
	{
		public ImageService getService()
		{
			return ImageService.this;
		}
	}

	public synchronized void addImageRequest(String url, ImageServiceListener listener)
	{
		try
		{
			ImageRequest request = new ImageRequest(url, listener);
			Future<?> requestHandler = threadPool.submit(request);
			// A second request for the same URL replaces the stored Future; the earlier task
			// still runs but can no longer be cancelled by URL.
			this.requests.put(url, requestHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void cancelImageRequest(String url)
	{
		Future<?> requestHandler = this.requests.get(url);
		if (requestHandler != null)
		{
			// cancel(false) does not interrupt a download already running, but removing the URL
			// keeps that task from reporting. purge drops cancelled tasks that are still queued.
			requestHandler.cancel(false);
			this.requests.remove(url);
			try
			{
				threadPool.purge();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	class ImageRequest implements Runnable
	{
		private ImageServiceListener listener;
		private Bitmap bitmap;
		private String url;

		public ImageRequest(String url, ImageServiceListener listener)
		{
			this.url = url;
			this.listener = listener;
		}

		public ImageServiceListener getListener()
		{
			return this.listener;
		}

		public Bitmap getBitmap()
		{
			return this.bitmap;
		}
		
		public String getUrl()
		{
			return this.url;
		}

		@Override
		public void run()
		{
			try
			{
				this.bitmap = LoadImageManager.loadImage(ImageService.this, this.getUrl(), null, 0, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Holding the service monitor makes this check-and-remove atomic with add and cancel.
			synchronized (ImageService.this)
			{
				if (requests.containsKey(url))
				{
					requests.remove(this.url);
					if (bitmap != null)
					{
						handler.sendMessage(handler.obtainMessage(0, this));
					}
				}
			}
		}
	}

	private class ImageListenerHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0 && msg.obj != null)
			{
				ImageRequest request = (ImageRequest) msg.obj;
				request.getListener().onImageDownloaded(request.getUrl(), request.getBitmap());
			}
		}
	}
}
