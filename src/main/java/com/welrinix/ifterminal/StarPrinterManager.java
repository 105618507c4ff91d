/*
 * Drives a receipt printer through the StarIO port API: it finds printers, stores a model's
 * settings, checks status and prints bitmaps. The constructor loads port name, portability, paper
 * size and cutter flag from Preferences, and every later step reads those fields. Each public
 * action runs one of four AsyncTask fields whose background half opens a port with getPort, always
 * releases it with releasePort, and whose UI-thread half reports to the optional listener. Status
 * flags become a message via getStatusMessage, where null means the printer is ready. Printing
 * renders into a Bitmap, then printBitmap turns it into byte chunks and hands them to the print
 * task.
 */
package com.welrinix.ifterminal;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;

import com.StarMicronics.StarIOSDK.RasterDocument;
import com.StarMicronics.StarIOSDK.StarBitmap;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public final class StarPrinterManager {

	/**
	 * Inclusive height bounds that printView enforces on a view before rendering it.
	 */
	public static final int MIN_HEIGHT = 200;
	public static final int MAX_HEIGHT = 5000;

	/**
	 * Maps the stored paper size code to the bitmap width used for printing and for the test page.
	 * Any code other than 2, 3 or 4 is logged and treated like 2, giving 384.
	 */
	public static int getPaperWidth(int paperSize) {
		switch (paperSize) {
		case 2:
			return 384;
		case 3:
			return 576;
		case 4:
			return 832;
		default:
			Log.d("Unsupported Paper Size: %d. Defaulting to 2", paperSize);
			return 384;
		}
	}

	/**
	 * Reports either the printer's status message or offline, or null when the status has no
	 * offline flag set. onPostExecute treats that null as online.
	 */
	final AsyncTask<Void, Void, String> _checkPrinterStatusTask = new AsyncTask<Void, Void, String>() {

		@Override
		protected String doInBackground(Void... params) {
			StarIOPort port = null;
			try {
				// An empty or null port name is answered straight away, without opening a port;
				// port stays null, so the finally block releases nothing.
				if (StringUtils.isEmpty(_portName)) {
					return Utils.getString(R.string.empty_port_name);
				}
				port = getPort(_portName, _portSettings);
				if (port != null) {
					StarPrinterStatus status = port.retreiveStatus();
					return getStatusMessage(status);
				}
				else {
					return Utils.getString(R.string.printer_offline);
				}
			}
			catch (StarIOPortException e) {
				Log.d("checkPrinterStatus() threw exception: %s", e.getMessage());
				return Utils.getString(R.string.printer_offline);
			}
			finally {
				releasePort(port);
			}
		}

		// Runs on the UI thread; with no listener the result is dropped.
		protected void onPostExecute(String errorMessage) {
			if (_listener != null) {
				if (errorMessage == null) {
					_listener.printerOnline();
				}
				else {
					_listener.errorOccurred(errorMessage);
				}
			}
		};
	};

	/**
	 * Expects exactly two params in order, the model name String and the Preferences to write;
	 * other types fail on the casts. Known models are matched by prefix, so "TSP143IIU" matches
	 * the "TSP143" branch.
	 */
	final AsyncTask<Object, Void, Boolean> _configurePrinterTask = new AsyncTask<Object, Void, Boolean>() {

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean success;
			if (params != null && params.length == 2) {
				String printerModel = (String) params[0];
				Preferences prefs = (Preferences) params[1];
				boolean isPortable = false;
				int paperSize = 3;
				boolean hasAutoCutter = true;
				success = true;
				if (printerModel.startsWith("TSP113")) {
					isPortable = false;
					paperSize = 3;
					hasAutoCutter = false;
				}
				else if (printerModel.startsWith("TSP143")) {
					isPortable = false;
					paperSize = 3;
					hasAutoCutter = true;
				}
				else if (printerModel.startsWith("TSP651")) {
					isPortable = false;
					paperSize = 3;
					hasAutoCutter = false;
				}
				else if (printerModel.startsWith("TSP654")) {
					isPortable = false;
					paperSize = 3;
					hasAutoCutter = true;
				}
				else if (printerModel.startsWith("TSP650II") || printerModel.startsWith("Star Micronics")) {
					printerModel = "TSP650II";
					isPortable = false;
					paperSize = 3;
					hasAutoCutter = true;
				}
				else if (printerModel.startsWith("TSP743II")) {
					isPortable = false;
					paperSize = 3;
					hasAutoCutter = true;
				}
				else if (printerModel.startsWith("SM-S220")) {
					isPortable = true;
					paperSize = 2;
					hasAutoCutter = false;
				}
				else if (printerModel.startsWith("SM-T300")) {
					isPortable = true;
					paperSize = 3;
					hasAutoCutter = false;
				}
				else {
					// An unknown model leaves the defaults unused and instead clears the saved
					// model and port name.
					success = false;
				}
				if (success) {
					prefs.setStarPrinterModel(printerModel);
					prefs.setStarPrinterPortable(isPortable);
					prefs.setStarPrinterPaperSize(paperSize);
					prefs.setStarPrinterCutter(hasAutoCutter);
					prefs.save();
					Log.d("configured printer:%s portable:%b paper:%d cutter:%b", printerModel, isPortable, paperSize, hasAutoCutter);
				}
				else {
					Log.d("clear printer settings");
					prefs.setStarPrinterModel(null);
					prefs.setStarPrinterPortName(null);
					prefs.save();
				}
			}
			else {
				Log.e("invalid # of params passed into configurePrinterTask");
				success = false;
			}
			return success;
		}

		// _portName is the value loaded when this manager was built, so an empty one reports the
		// empty-port error instead of the configure result.
		protected void onPostExecute(Boolean result) {
			if (_listener != null) {
				if (StringUtils.isEmpty(_portName)) {
					_listener.errorOccurred(Utils.getString(R.string.empty_port_name));
				}
				else {
					_listener.printerConfigured(result);
				}
			}
		};
	};

	/**
	 * Searches each port prefix in turn and joins the hits into one list.
	 */
	final AsyncTask<Void, Void, List<PortInfo>> _findPrintersTask = new AsyncTask<Void, Void, List<PortInfo>>() {

		@Override
		protected List<PortInfo> doInBackground(Void... params) {
			// TCP is searched before Bluetooth, so network printers come first in the combined
			// list.
			final String[] prefixes = new String[] { "TCP:", "BT:" };
			List<PortInfo> result = null;
			for (String portPrefix : prefixes) {
				try {
					List<PortInfo> foundPrinters = StarIOPort.searchPrinter(portPrefix);
					for (PortInfo p : foundPrinters) {
						Log.d("Found Printer - portName:%s macAddress:%s modelName:%s", p.getPortName(), p.getMacAddress(), p.getModelName());
					}
					// The list is created only once some search succeeds: it stays null only when
					// every prefix throws, and a search that finds nothing still yields an empty
					// list, which reaches foundPrinters rather than the error path.
					if (result == null) {
						result = new ArrayList<PortInfo>();
					}
					result.addAll(foundPrinters);
				}
				catch (StarIOPortException e) {
					Log.d("searchPrinter() threw exception: %s for prefix: %s", e.getMessage(), portPrefix);
				}
			}
			return result;
		}

		protected void onPostExecute(List<PortInfo> printers) {
			if (_listener != null) {
				if (printers != null) {
					_listener.foundPrinters(printers);
				}
				else {
					_listener.errorOccurred(Utils.getString(R.string.search_printer_error));
				}
			}
		};
	};

	/**
	 * Sends each byte[] param to the printer in order, inside a checked block, and leaves any
	 * failure text in _error for onPostExecute.
	 */
	final AsyncTask<byte[], Void, Void> _printTask = new AsyncTask<byte[], Void, Void>() {

		// Carries the outcome from the background thread to onPostExecute; null means the print
		// went through.
		private String _error = null;

		@Override
		protected Void doInBackground(byte[]... params) {
			_error = null;
			if (params != null && params.length != 0) {
				StarIOPort port = null;
				try {
					port = getPort(_portName, _portSettings);
					if (port == null) {
						_error = Utils.getString(R.string.unable_to_print_receipt, "Failed to create port.");
						return null;
					}

					// Status is checked before the block, at its start and at its end, so a cover
					// or paper problem stops the job before any bytes are written.
					StarPrinterStatus status = port.retreiveStatus();
					_error = getStatusMessage(status);
					if (_error != null) {
						return null;
					}

					status = port.beginCheckedBlock();
					_error = getStatusMessage(status);
					if (_error != null) {
						return null;
					}

					int totalBytesSent = 0;
					// Chunks are written in argument order, so the raster begin command, the image
					// data and the end command must be passed in that order.
					for (byte[] data : params) {
						port.writePort(data, 0, data.length);
						totalBytesSent += data.length;
					}
					status = port.endCheckedBlock();
					_error = getStatusMessage(status);
					if (_error != null) {
						return null;
					}
				}
				catch (StarIOPortException e) {
					Log.d("printData() threw exception: %s", e.getMessage());
					_error = Utils.getString(R.string.unable_to_print_receipt, e.getMessage());
				}
				finally {
					// Runs on every path, including the early returns above, so the port is always
					// released.
					releasePort(port);
				}
			}
			else {
				Log.d("no print data provided");
				_error = Utils.getString(R.string.unable_to_print_receipt, "No data provided.");
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (_listener != null) {
				if (_error == null) {
					_listener.printComplete();
				}
				else {
					_listener.errorOccurred(_error);
				}
			}
		};
	};

	/**
	 * Shared by all managers and fetched only by the first constructor that finds it null.
	 */
	static BluetoothAdapter s_bluetoothAdapter;

	final static int PORT_OPEN_WAIT = 500;
	final static int PORT_CLOSE_WAIT = 500;
	final static int TIMEOUT = 10000;

	/**
	 * Returns null instead of throwing when the port cannot be opened, or no port is chosen yet;
	 * callers must check for null. Opening waits up to TIMEOUT (10000 ms), then pauses
	 * PORT_OPEN_WAIT ms on success.
	 */
	static StarIOPort getPort(String portName, String portSettings) {
		if (portName == null) {
			return null;
		}
		// Only the port name may be null; a null portSettings fails here rather than inside the
		// StarIO call.
		Validate.notNull(portSettings);
		Log.d("Connecting to %s (%s)", portName, portSettings);
		StarIOPort result = null;
		try {
			result = StarIOPort.getPort(portName, portSettings, TIMEOUT);
		}
		catch (StarIOPortException e) {
			Log.d("getStarPort() threw exception: %s", e.getMessage());
		}
		//Give an opened port a short pause before reading/writing to it.
		if (result != null) {
			try {
				Thread.sleep(PORT_OPEN_WAIT);
			}
			catch (InterruptedException e) {
				Log.d("sleep interrupted: %s", e.getMessage());
			}
		}
		return result;
	}

	static void releasePort(StarIOPort port) {
		if (port != null) {
			try {
				StarIOPort.releasePort(port);
			}
			catch (StarIOPortException e) {
				Log.d("Problem release star port: %s", e.getMessage());
			}
		}
	}

	/**
	 * Reports only when the offline flag is set, checking cover open first, then paper empty, then
	 * a generic offline message; null means the printer can print.
	 */
	static String getStatusMessage(StarPrinterStatus status) {
		if (status.offline) {
			if (status.coverOpen) {
				return Utils.getString(R.string.printer_cover_open);
			}
			else if (status.receiptPaperEmpty) {
				return Utils.getString(R.string.printer_out_of_paper);
			}
			else {
				return Utils.getString(R.string.printer_offline);
			}
		}
		return null;
	}

	/**
	 * Loaded once in the constructor; configurePrinter saves to Preferences but does not refresh
	 * these fields.
	 */
	String _portName;
	String _portSettings;
	StarPrinterListener _listener;
	boolean _isPortable;
	int _paperSize;
	int _paperWidth;
	boolean _hasCutter;

	public StarPrinterManager(Preferences prefs) {
		Validate.notNull(prefs);
		_portName = prefs.getStarPrinterPortName();
		_isPortable = prefs.getStarPrinterPortable();
		// Portable models open their port with the "mini" setting and all others with an empty
		// string, which getPort accepts since only null is rejected.
		_portSettings = _isPortable ? "mini" : "";
		_paperSize = prefs.getStarPrinterPaperSize();
		// For example a stored size of 3 gives a paper width of 576.
		_paperWidth = getPaperWidth(_paperSize);
		_hasCutter = prefs.getStarPrinterCutter();
		if (s_bluetoothAdapter == null) {
			s_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
	}

	public StarPrinterManager(Preferences prefs, StarPrinterListener listener) {
		this(prefs);
		_listener = listener;
	}

	/**
	 * An AsyncTask can be executed only once, so each of these public actions can run at most once
	 * per manager instance.
	 */
	public void checkPrinterStatus() {
		_checkPrinterStatusTask.execute();
	}

	public void configurePrinter(String modelName, Preferences prefs) {
		_configurePrinterTask.execute(modelName, prefs);
	}

	public void findPrinters() {
		_findPrintersTask.execute();
	}

	/**
	 * Portable printers get the image as ESC/POS data in one chunk; other printers get a raster
	 * document in three chunks. Only the ESC/POS conversion can throw here, and that failure is
	 * sent straight to the listener.
	 */
	public void printBitmap(Bitmap bitmap) {
		Validate.notNull(bitmap);
		StarBitmap starBitmap = new StarBitmap(bitmap, false, _paperWidth);
		if (_isPortable) {
			try {
				_printTask.execute(starBitmap.getImageEscPosDataForPrinting(true, false));
			}
			catch (StarIOPortException e) {
				Log.d("printBitmap() threw exception: %s", e.getMessage());
				if (_listener != null) {
					_listener.errorOccurred(Utils.getString(R.string.unable_to_print_receipt, e.getMessage()));
				}
			}
		}
		else {
			// The raster document's begin and end commands surround the image data, and its
			// page-end mode set here is feed and full cut.
			RasterDocument rasterDoc = new RasterDocument(RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasTopMargin.Standard, 0, 0, 0);
			_printTask.execute(rasterDoc.BeginDocumentCommandData(), starBitmap.getImageRasterDataForPrinting(true), rasterDoc.EndDocumentCommandData());
		}
	}

	public void printTestPage() {
		// Text and page sizes scale with the paper size code; for size 3: text 54 and 36, line
		// height 42, page 576 by 714.
		final int MEDIUM = 18 * _paperSize;
		final int TINY = 12 * _paperSize;
		final float LINE_HEIGHT = 14 * _paperSize;
		final int HEIGHT = 238 * _paperSize;
		final Bitmap bitmap = Bitmap.createBitmap(_paperWidth, HEIGHT, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(bitmap);
		c.drawColor(Color.WHITE);
		Paint medium = new Paint();
		medium.setColor(Color.BLACK);
		medium.setStyle(Paint.Style.FILL);
		medium.setTextSize(MEDIUM);
		Paint tiny = new Paint();
		tiny.setColor(Color.BLACK);
		tiny.setStyle(Paint.Style.FILL);
		tiny.setTextSize(TINY);
		// The offset is the text baseline, so the first line sits two line heights down; with size
		// 3 it is at 84. The last line lands at 14.5 line heights, 609 for size 3, inside the 714
		// page.
		float offset = LINE_HEIGHT;
		offset += LINE_HEIGHT;
		c.drawText("Credit Card Terminal", 0f, offset, medium);
		offset += LINE_HEIGHT / 2f;
		offset += LINE_HEIGHT;
		c.drawText("Printer Test Page", 0f, offset, medium);
		offset += LINE_HEIGHT;
		offset += LINE_HEIGHT;
		offset += LINE_HEIGHT;
		c.drawText("Congratulations! Your printer has", 0f, offset, tiny);
		offset += LINE_HEIGHT;
		c.drawText("been successfully configured.", 0f, offset, tiny);
		offset += LINE_HEIGHT;
		offset += LINE_HEIGHT;
		c.drawText("[Settings]", 0f, offset, tiny);
		offset += LINE_HEIGHT;
		c.drawText(String.format("Port Name: %s", _portName), 0f, offset, tiny);
		offset += LINE_HEIGHT;
		c.drawText(String.format("Port Settings: %s", _portSettings), 0f, offset, tiny);
		offset += LINE_HEIGHT;
		c.drawText(String.format("Portable Series: %b", _isPortable), 0f, offset, tiny);
		offset += LINE_HEIGHT;
		c.drawText(String.format("Has Auto Cutter: %b", _hasCutter), 0f, offset, tiny);
		offset += LINE_HEIGHT;
		c.drawText(String.format("Paper Width: %d Inch", _paperSize), 0f, offset, tiny);
		printBitmap(bitmap);
	}

	public void printView(View view) {
		Validate.notNull(view);
		int width = view.getWidth();
		int height = view.getHeight();
		// The view must already be exactly as wide as the paper, e.g. 576 for size 3, and 200 to
		// 5000 high inclusive; otherwise the listener gets an error and nothing prints.
		if ((width != _paperWidth) || (height < MIN_HEIGHT) || (height > MAX_HEIGHT)) {
			Log.d("print view has invalid dimensions. width:%d height:%d", width, height);
			if (_listener != null) {
				_listener.errorOccurred(Utils.getString(R.string.unable_to_print_receipt, String.format(Locale.getDefault(), "Invalid dimensions: %d x %d", width, height)));
			}
			return;
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(bitmap);
		// A new ARGB bitmap starts transparent, so it is filled white before the view draws, and
		// any area the view leaves unpainted prints blank.
		c.drawColor(Color.WHITE);
		view.draw(c);
		printBitmap(bitmap);
	}
}
