/*
 * Wraps a uniMagReader card reader. start() builds and configures the reader and listens for
 * headset-plug broadcasts, the reader reports back through the uniMagReaderMsg callbacks, and
 * results reach a SwipeListener through a main-thread Handler. Connecting is a chain of steps:
 * once the reader reports it is connected, the version command is sent; its result stores the
 * model and sends the serial-number command; that result stores the serial, sets the state to
 * CONNECTED and arms a swipe. _state and _isSwipeMonitoring are shared between the public methods
 * and the callbacks. stop() calls into _reader and unregisters the receiver, so it needs a prior
 * start().
 */
package com.welrinix.ifterminal;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public final class UnimagSwipeManager implements uniMagReaderMsg {
	
	public enum ConnectionState {
		DISCONNECTED,
		NEEDS_PERMISSION,
		HAS_PERMISSION,
		PERMISSION_DENIED,
		CONNECTING,
		CONNECTED
	};

	/**
	 * Request type codes compared with nType in getUserGrant, where only POWERUP can ever be
	 * granted.
	 */
	static class UserGrant {
		static final int POWERUP = 0;
		static final int DOWNLOAD_XML = 1;
		static final int OVERWRITE_XML = 2;
		static final int REPORT_TO_IDTECH = 3;
	};
	
	Context _context;
	uniMagReader _reader;
	Handler _handler;
	String _model;
	String _serial;
	String _encryptionKSN;
	/**
	 * Gates prepareForSwipe and is set true only by resumeMonitoringForSwipes and by the
	 * serial-number result.
	 */
	boolean _isSwipeMonitoring = false;
	ConnectionState _state = ConnectionState.DISCONNECTED;
	String _lastError;
	SwipeListener _listener;
	
	public UnimagSwipeManager(Context context) {
		_context = context;
		_isSwipeMonitoring = false;
	}
	
	public String getModel() {
		return _model;
	}
	
	public String getSerial() {
		return _serial;
	}
	
	public ConnectionState getState() {
		return _state;
	}
	
	public boolean isConnected() {
		return _state == ConnectionState.CONNECTED;
	}
	
	/**
	 * Its callers run it inside a main-thread Runnable, so onError reaches the listener on that
	 * thread. stop() runs first, which leaves the state DISCONNECTED before the error is reported.
	 */
	void failedToConnect() {
		stop();
		_lastError = Utils.getString(R.string.reader_error_connecting);
		if (_listener != null) {
			_listener.onError();
		}
	}
	
	/**
	 * Does nothing unless the reader is connected and monitoring is on. Callers use it to re-arm
	 * the reader after a read, a failure or a timeout.
	 */
	public void prepareForSwipe() {
		if(_state == ConnectionState.CONNECTED && _isSwipeMonitoring){
			_reader.startSwipeCard();
		}
	}

	public void resumeMonitoringForSwipes() {
		if (!_isSwipeMonitoring) {
			_isSwipeMonitoring = true;
			prepareForSwipe();
		}
	}
	
	public void setListener(SwipeListener listener) {
		_listener = listener;
	}
	
	/**
	 * Acts only while getUserGrant is waiting for an answer. On approval the reader is rebuilt
	 * with the state set to HAS_PERMISSION, the one state in which getUserGrant grants a power-up.
	 * The state is set after stop(), because stop() resets it to DISCONNECTED.
	 */
	public void setPermission(boolean isReader) {
		if (_state == ConnectionState.NEEDS_PERMISSION) {
			if (isReader) {
				stop();
				_state = ConnectionState.HAS_PERMISSION;
				start();
			} else {
				_state = ConnectionState.PERMISSION_DENIED;
			}
		}		
	}
	
	/**
	 * A reader is built only when stop() has cleared the previous one. Each new reader gets a
	 * freshly copied configuration XML.
	 */
	public void start() {
		if (_reader == null) {
			_reader = new uniMagReader(this, _context);
			_reader.setXMLFileNameWithPath(getReaderConfigurationPath());
			_reader.loadingConfigurationXMLFile(false);			
		}
		_reader.registerListen();
		_context.registerReceiver(_fallbackReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
	}
	
	/**
	 * Swipe monitoring is stopped first because that step still uses _reader, which is nulled
	 * below.
	 */
	public void stop() {
		stopMonitoringForSwipes();
		_reader.unregisterListen();
		_reader.release();
		_reader = null;
		_context.unregisterReceiver(_fallbackReceiver);
		_state = ConnectionState.DISCONNECTED;
	}

	public void stopMonitoringForSwipes() {
		if (_isSwipeMonitoring) {
			_isSwipeMonitoring = false;
	        _reader.stopSwipeCard();			
		}
	}
	
    @Override
    public void onReceiveMsgAutoConfigProgress(int i)
    {
    	Log.e("Reader Auto Config Progress: %d", i);
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int i, double v, String s) {
    	Log.e("Reader Auto Config Progress - percent:%d result:%f profileName:%s", i, v, s);
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters structConfigParameters)
    {
    	Log.e("Reader Auto Config Completed");
    }
    
    @Override
    public void onReceiveMsgToConnect()
    {
    	// _state changes at once on the callback thread. The posted Runnable reads the field when
    	// it runs, so the listener may see a later state.
    	_state = ConnectionState.CONNECTING;
    	getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (_listener != null) {
					_listener.onStateChanged(_state);
				}				
			}
    	});
    }

    @Override
    public void onReceiveMsgConnected() {
    	// The version command goes out from a zero-delay Timer and is then posted to the main
    	// handler, so it is sent on the main thread rather than inside this callback.
    	TimerTask getReaderModelTask = new TimerTask() {
            @Override
            public void run() {
            	getHandler().post(new Runnable() {
        			@Override
        			public void run() {
						boolean success = _reader.sendCommandGetVersion();
						if (!success) {
							failedToConnect();
						}		        			
        			}			
            	});
            }        
        };
        Timer getReaderPropertyTimer = new Timer();
        getReaderPropertyTimer.schedule(getReaderModelTask, 0);
    }

    @Override
    public void onReceiveMsgDisconnected()
    {
    	_state = ConnectionState.DISCONNECTED;
    	getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (_listener != null) {
					_listener.onStateChanged(_state);
				}				
			}
    	});
    }

    @Override
    public void onReceiveMsgSDCardDFailed(String s)
    {
    	Log.e("Reader: SD Card Failed: %s", s);
    }

    @Override
    public void onReceiveMsgTimeout(String s)
    {
    	Log.d("Reader: Timeout: %s", s);
    	
    	// While CONNECTING, a timeout is reported as an error. While DISCONNECTED it is ignored.
    	// In any other state the reader is silently re-armed.
    	boolean notifyListener = true;
    	switch (_state) {            
            case CONNECTING:
                _lastError = Utils.getString(R.string.reader_error_timeout_connecting);
                break;
            case DISCONNECTED:
                notifyListener = false;
                break;
            default:
            	notifyListener = false;
            	prepareForSwipe();
            	break;            
    	}
    	
    	if (notifyListener) {
	    	getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (_listener != null) {
						_listener.onTimeout();
					}
				}		    		
	    	});
    	}
    }

    @Override
    public void onReceiveMsgToSwipeCard()
    {
    	Log.d("Received: Swipe Card");
    }

    @Override
    public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {
    	final TrackData trackData = new TrackData(cardData, flagOfCardData);
    	// Holds the KSN of an encrypted read and is reset to an empty string for an unencrypted
    	// one.
    	_encryptionKSN = trackData.isEncrypted() ? trackData.getEncryptionKSN() : "";

    	getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (_listener != null) {
					_listener.onSwipe(trackData);
				}				
			}
    	});

    	// Re-arms the reader on the callback thread right after the listener call is queued.
    	prepareForSwipe();
	}

    @Override
    public void onReceiveMsgFailureInfo(int index, String strMessage)
    {
    	Log.e("Reader Failure: %d - %s", index, strMessage);
    	
    	// Failure indices 2 and 4 are only logged. Any other index sets _lastError, notifies the
    	// listener and re-arms the reader.
    	if (2 != index && 4 != index) {
	    	_lastError = Utils.getString(R.string.reader_error_with_index, index, strMessage);
	        getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (_listener != null) {
						_listener.onError();
					}				
				}
	    	});
	    	prepareForSwipe();
    	}
    }

    @Override
    public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn)
    {
    	Log.d("Reader Command Result");
    	// Null when the reply is too short or has characters outside the allowed set, so _model or
    	// _serial can end up null.
    	String data = sanitizeCommandResult(cmdReturn);
        Log.d("command:%d data:%s", commandID, data);
        switch( commandID ) {
        	// result of the get version command
        	case 3:
        	{
        		_model = data;
        		TimerTask getReaderSerialTask = new TimerTask() {
        	        @Override
        	        public void run() {
        	        	getHandler().post(new Runnable() {
        					@Override
        					public void run() {
        						boolean success = _reader.sendCommandGetSerialNumber();
        						if (!success) {
        							failedToConnect();
        						}		        			
        					}			        	        		
        	        	});	
        	        }        
        	    };
        	    Timer getReaderSerialTimer = new Timer();
        	    getReaderSerialTimer.schedule(getReaderSerialTask, 0);
        	    break;
        	}
        	// result of the get serial number command
        	case 7:
        	{
        		_serial = data;
            	TimerTask prepareForSwipeTask = new TimerTask() {
        	        @Override
        	        public void run() {
        	        	getHandler().post(new Runnable() {
							@Override
							public void run() {
		            			// CONNECTED is set only here, after both the model and the serial
		            			// have been stored.
		            			_state = ConnectionState.CONNECTED;
		            			if (_listener != null) {
		            				_listener.onStateChanged(_state);
		            			}
								// Turned on before prepareForSwipe, which checks this flag.
								_isSwipeMonitoring = true;
		            			prepareForSwipe();
							}	        		
        	        	});
        	        }        
        	    };
        	    Timer prepareForSwipeTimer = new Timer();
        	    prepareForSwipeTimer.schedule(prepareForSwipeTask, 0);
        	    break;
        	}
        }
    }

    @Override
    public void onReceiveMsgProcessingCardData()
    {
    	getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (_listener != null) {
					_listener.onReadingCard();
				}				
			}
    	});
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {
    	Log.d("Received: Calibrate Reader");
	}
    
    /**
     * Every request type other than power-up is refused. When permission is not yet held, this
     * returns false at once and prompts through the listener; the answer comes back through
     * setPermission.
     */
    @Override
    public boolean getUserGrant(int nType, String strMessage) {
    	boolean granted = false;
        if( nType != UserGrant.POWERUP ) {
            // deny any other requests
        	Log.d("Denying user grant (%d): %s", nType, strMessage);
        } else if (_state == ConnectionState.HAS_PERMISSION) {
        	granted = true;
        } else {
            // update the UI to prompt the user for confirmation
            _state = ConnectionState.NEEDS_PERMISSION;
        	getHandler().post(new Runnable() {
    			@Override
    			public void run() {
    				if (_listener != null) {
    					_listener.onStateChanged(_state);
    				}					
    			}
        	});            	
        }
        return granted;
    }
    
	/**
	 * The raw resource, chosen by reader_supports_tablets, overwrites the file on every call.
	 * openFileOutput writes into getFilesDir, so the returned path points at the copy. A copy
	 * failure is only logged, and the path is still returned.
	 */
	String getReaderConfigurationPath()
    {
		String reader_config_filename = "reader_configuration.xml";
		String path = FilenameUtils.concat(_context.getFilesDir().getAbsolutePath(), reader_config_filename);
		boolean reader_supports_tablets = Utils.getBool(R.bool.reader_supports_tablets);
		File file = new File(path);
		try (InputStream in = _context.getResources().openRawResource(
						(reader_supports_tablets ? R.raw.reader_configuration_with_tablets : R.raw.reader_configuration));
				OutputStream out = _context.openFileOutput(reader_config_filename, 0)) {
			IOUtils.copy(in, out);
		} catch (IOException e) {
			Log.e(e, "creating " + reader_config_filename);
		}
		return path;
    }
	
	public void clearLastError() {
		_lastError = null;
	}

	public String getLastError() {
		return _lastError;
	}
	
	/**
	 * Created lazily on the main looper, so every listener callback runs on the main thread.
	 */
	Handler getHandler() {
		if (_handler == null) {
			_handler = new Handler(Looper.getMainLooper());
		}
		return _handler;
	}
	
	/**
	 * Drops the first two and last two bytes and decodes the rest with the platform charset; a
	 * 10-byte reply yields 6 characters. Replies of 4 bytes or fewer, and any text the pattern
	 * rejects, give null.
	 */
	String sanitizeCommandResult(byte[] cmdResult) {
		String data = null;
        if (cmdResult != null && cmdResult.length > 4) {
        	data = new String(cmdResult, 2, cmdResult.length - 4);
            Matcher matcher = SANITIZED_DATA_PATTERN.matcher(data);
            if (!matcher.find()) {
            	Log.d("command result contains invalid characters");
            	data = null;
            }
        }
        return data;
	}
	
	/**
	 * A headset-plug broadcast with a nonzero state that arrives while the reader is still
	 * DISCONNECTED is reported as an unsupported handset.
	 */
	BroadcastReceiver _fallbackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			int state = extras.getInt("state");
			if (state != 0 && _state == ConnectionState.DISCONNECTED) {
	        	getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (_listener != null) {
							_listener.onUnsupportedHandset();
						}
					}
	        	});				
			}
		}
	};
	
	/**
	 * Letters, digits, underscore, dot, space and hyphen only. The anchors make find() require the
	 * whole string to match.
	 */
	static final Pattern SANITIZED_DATA_PATTERN = Pattern.compile("^[A-Za-z0-9_. -]*$");
}
