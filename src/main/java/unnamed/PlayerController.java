/*
 * Drives a mobile DVR viewer through its screens. It shows a progress canvas, fills the login form
 * from stored settings, and starts a socket session to the server. The server's camera list is
 * shown, and a chosen camera is previewed through the stream player. login starts the SocketClient
 * thread, and attachStreams wraps the socket streams, sends the camera-list request and builds the
 * player. handleMessage dispatches each reply by its prefix: "gc" for the camera list, "pc" for
 * the preview result. serverConfig, cameraList, cameraCount and playState are shared across these
 * calls, and handleError maps failures to alerts that return to the login or camera-list screen.
 */
package unnamed;

import com.braletro.wyj.MobileDvrMidlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class PlayerController
{

	public MobileDvrMidlet	midlet				= null;

	public CommandHandler		router				= null;
	public FrameTicker			frameTicker			= null;

	public LoginForm				loginScreen			= null;
	public CameraListForm		cameraListScreen	= null;
	public H264Player			streamClient		= null;
	public ProgressCanvas		progressScreen		= null;

	private LastLoginInfo		serverConfig		= null;							// 参数
	private SocketClient		controlSession		= null;							// 建立远程连接线程
	private SocketSender		commandWriter		= null;							// Socket发送模块
	/**
	 * Set by login when any field differs from the stored values; login and shutdown write the
	 * values to storage and then clear it.
	 */
	private boolean				configChanged		= false;						// 登陆参数变化
	/**
	 * Count announced by the server in the last "gc" reply, which can exceed the entries actually
	 * parsed; previewCamera bounds its index by this value.
	 */
	private int					cameraCount			= 0;
	/**
	 * login sets 0, backToLogin sets 1 and backToCameraList sets 2; only handleError reads it, to
	 * recognise a disconnect made on purpose.
	 */
	private int					playState			= 0;							// 当前播放状态
	private Vector				cameraList			= null;

	public PlayerController(MobileDvrMidlet root)
	{
		this.midlet = root;
	}

	/**
	 * The progress canvas is created before showLoading(0) because showLoading draws on it. Any
	 * exception during setup replaces the screen with an "Init" alert that stays until dismissed.
	 */
	public final void start()
	{
		try
		{
			Icons.loadIcons();

			router = new CommandHandler(this);
			frameTicker = new FrameTicker(this);
			progressScreen = new ProgressCanvas(this);
			showLoading(0);

			// Loads the saved server, port, user and password that prefill the login form.
			serverConfig = new LastLoginInfo(midlet);
			if (serverConfig != null)
				serverConfig.readFromDatabase();

			cameraList = new Vector();
			loginScreen = new LoginForm(this);
			if (loginScreen != null)
				loginScreen.fillFields(serverConfig.server, serverConfig.port, serverConfig.user,
						serverConfig.password);
			midlet.setScreen(loginScreen);
		} catch (Exception e)
		{
			showAlert("Init", "Error");
		}
	}

	/**
	 * Saves pending login changes first, then stops playback and closes the control session; both
	 * references are nulled so a later login builds them again.
	 */
	public final void shutdown()
	{
		System.out.println("ctrlPlayer UnInit");
		if (configChanged)
		{
			serverConfig.writeToDatabase();
			configChanged = false;
		}
		if (streamClient != null)
		{
			streamClient.stopPlayback();
			streamClient = null;
		}

		if (controlSession != null)
		{
			controlSession.disconnect();
			controlSession = null;
		}
		cameraList = null;
		System.out.println("ctrlPlayer UnInit End");
	}

	/**
	 * An existing sender is reused, but the "gc" request carrying the user and password goes out
	 * on every call. Its reply arrives in handleMessage.
	 */
	public final void attachStreams(InputStream inputStream, OutputStream outputStream)
	{
		if (commandWriter == null)
			commandWriter = new SocketSender(outputStream);

		commandWriter.send(MessageBuilder.buildGcMessage(serverConfig.user, serverConfig.password));
		if (streamClient == null)
			streamClient = new H264Player(midlet, inputStream);
	}

	/**
	 * Both objects are nulled so the next attachStreams creates fresh ones; the control session
	 * itself is left open.
	 */
	public final void disconnect()
	{
		if (streamClient != null)
		{
			streamClient.resetPlayer();
			streamClient = null;
		}
		if (commandWriter != null)
		{
			commandWriter.shutdown();
			commandWriter = null;
		}
		System.out.println("socket_Stop");
	}

	/**
	 * The command is the text before the first tab, and that tab must fall within the first five
	 * characters or the message is dropped. Example: "gc\t2\t0\tA\t1\tB\t" gives cmd "gc" and
	 * curMsg "2\t0\tA\t1\tB\t".
	 */
	public final void handleMessage(String msg)
	{
		String cmd = null;
		int index = 0;
		int index2 = 0;
		if (msg.length() >= 5)
		{
			cmd = msg.substring(0, 5);
		} else
		{
			cmd = msg;
		}

		index2 = cmd.indexOf("\t", index);
		if (index2 == -1)
		{
			return;
		}
		// 协议类型+tab
		cmd = msg.substring(0, index2);
		System.out.println("socket_RecvMsg cmd: " + cmd);

		String curMsg = msg.substring(index2 + 1); // 去掉协议类型
		// 处理消息
		if (cmd.equals("gc"))
		{
			System.out.println("GetCamList msg return result");
			// Cleared so a repeated reply replaces the list instead of appending to it.
			cameraList.removeAllElements();
			cameraCount = parseCameraList(curMsg);
			if (cameraCount > 0)
			{
				if (cameraListScreen == null)
					cameraListScreen = new CameraListForm(this);
				if ((cameraListScreen != null) && (cameraList.size() > 0))
					cameraListScreen.updateCameras(serverConfig.server, cameraList);
				// Fewer entries than announced: with none parsed the alert returns to login and
				// the count is reset. Otherwise the alert returns to the list, which already shows
				// the partial entries.
				if (cameraList.size() < cameraCount)
				{
					if (cameraList.size() == 0)
					{
						showErrorAlert("Error", "Get camera list happens error!", 0);
						cameraCount = 0;
					} else
						showErrorAlert("Error", "Get camera list happens error!", 1);
				} else
					midlet.setScreen(cameraListScreen);
				return;
			}
			// Reached when the announced count is zero, negative or missing.
			showErrorAlert("Error", "No camera available!", 0);
		} else if (cmd.equals("pc"))
		{
			int num = 0;
			String czResult = null;
			// "pc\t1\t..." leaves curMsg "1\t...", so czResult is "1"; a non-numeric result makes
			// Integer.valueOf throw to the caller.
			int i = curMsg.indexOf("\t", index); // 返回信息有三部分：pc + tab +result + tab + msg
			if (i == -1)
			{
				return;
			}
			// 处理协议信息
			czResult = curMsg.substring(index, i);
			num = Integer.valueOf(czResult).intValue();
			System.out.println("Preview camera result = " + String.valueOf(num));
			if (num == 1)
			{
				System.out.println("preview camera success.");
				// Playback starts before the "dr" message is sent and the renderer shown; the
				// control reader is then paused until backToCameraList resumes it.
				streamClient.startPlayback();

				commandWriter.send(MessageBuilder.buildDrMessage());
				streamClient.showRenderer();

				System.out.println("PREV AFTER MEMORY(K):"
						+ String.valueOf(Runtime.getRuntime().freeMemory() / 1024));
				// 暂停读属性
				controlSession.pauseReader();
				return;
			}

			if (num == 2) // cmdClean
			{
				System.out.println("recv clean last camera msg.");
				return;
			}

			// cmdOther
			System.out.println("preview camera invalid.");
			showErrorAlert("Info", "PrevCam result != 1", 1);
		} else if (cmd.equals("dr"))
		{
			showErrorAlert("Info", "never run this!", 1);
			System.out.println("ERROR:Receive msgDecoderReady");
		} else
		{
			System.out.println("socket_RecvMsg invalid msg" + curMsg);
		}
	}

	public final void stopDecoder()
	{
		System.out.println("decoder_Stop");
		// commandWriter exists only after attachStreams, so this must not run before it.
		commandWriter.send(MessageBuilder.buildDsMessage());
	}

	/**
	 * Changed fields are copied before validation, so even rejected input is kept and flagged for
	 * saving. An empty password passes the check; an empty address, port or user does not.
	 */
	public final void login(String svrIp, String svrPort, String userName, String password)
	{
		boolean unchanged = false;
		System.out.println("LOGIN BEFORE MEMORY(K):"
				+ String.valueOf(Runtime.getRuntime().freeMemory() / 1024));
		// Each field that differs is copied into serverConfig before validation.
		unchanged = svrIp.equals(serverConfig.server);
		if (!unchanged)
		{
			System.out.println("svrAddr changed!");
			configChanged = true;
			serverConfig.server = svrIp;
		}
		unchanged = svrPort.equals(serverConfig.port);
		if (!unchanged)
		{
			System.out.println("svrPort changed!");
			configChanged = true;
			serverConfig.port = svrPort;
		}
		unchanged = userName.equals(serverConfig.user);
		if (!unchanged)
		{
			configChanged = true;
			System.out.println("userName changed!");
			serverConfig.user = userName;
		}
		unchanged = password.equals(serverConfig.password);
		if (!unchanged)
		{
			configChanged = true;
			System.out.println("userPass changed!");
			serverConfig.password = password;
		}

		if ((svrIp.length() <= 0) || (svrPort.length() <= 0) || (userName.length() <= 0))
		{
			showErrorAlert("Error", "Invalid login parameter!", 0);
			return;
		}

		showLoading(1);

		if (configChanged)
		{
			serverConfig.writeToDatabase();
			configChanged = false;
			// An existing session is reused but pointed at the new address.
			if (controlSession != null)
			{
				controlSession.setEndpoint(svrIp, svrPort);
			}
		}

		// Reset to 0 so a later connection IO error is reported with an alert.
		playState = 0;

		// 连接后台程序
		if (controlSession == null)
		{
			controlSession = new SocketClient(serverConfig.server, serverConfig.port, this);
		}
		if (controlSession != null)
			controlSession.startThread();

		System.out.println("cmd_Login End");
	}

	/**
	 * The bound is cameraCount, not the list size, so an index past the parsed entries makes
	 * elementAt throw; that is caught and printed. The "pc" request carries the camera's server
	 * index, not its list position.
	 */
	public final void previewCamera(int cameraIndex)
	{
		if ((cameraIndex >= 0) && (cameraIndex < cameraCount))
		{
			CameraInfo cam = null;
			System.out.println("PREV BEFORE MEMORY(K):"
					+ String.valueOf(Runtime.getRuntime().freeMemory() / 1024));
			// 显示等待界面
			showLoading(2);

			try
			{
				cam = (CameraInfo) cameraList.elementAt(cameraIndex);
				commandWriter.send(MessageBuilder.buildPcMessage(cam.index));
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		System.out.println("cmd_Prev end");
	}

	public final void backToCameraList()
	{
		// Undoes the preview: stops playback, shows the list and resumes the reader paused on a
		// successful "pc" reply.
		playState = 2;
		showLoading(3);
		streamClient.stopPlayback();
		midlet.setScreen(cameraListScreen);

		controlSession.resumeReader();
	}

	public final void sendControl(int type)
	{
		commandWriter.send(MessageBuilder.buildDpMessage(type));
	}

	public final void backToLogin()
	{
		System.out.println("cmd_CamListBack");
		// Set before the disconnect so that handleError treats the resulting IO error as expected.
		playState = 1;
		controlSession.disconnect();
		midlet.setScreen(loginScreen);

		System.out.println("cmd_CamListBack end");
	}

	/**
	 * Layer 0 exits the midlet, 1 closes the control session and 2 stops playback; any other value
	 * does nothing.
	 */
	public final void cancelFlash(int layer)
	{
		System.out.println("cmd_FlashCancel");
		if (layer == 0)
		{
			midlet.exit();
		} else if (layer == 1)
		{
			controlSession.disconnect();
		} else if (layer == 2)
		{
			streamClient.stopPlayback();
		}
	}

	/**
	 * Code 1 only alerts over login without disconnecting. Any code other than 1 to 6 disconnects
	 * and alerts over login. Info text is appended to a fixed prefix: "x" with code 2 gives
	 * "Server is exited!CltIox".
	 */
	public final void handleError(int errCode, String errInfo)
	{
		if (errCode == 1)
		{
			System.out.println("catch_Exception SvrNotRun");
			showErrorAlert("Error", "Please run Server first!", 0);
			return;
		}
		if (errCode == 2)
		{
			System.out.println("catch_Exception exp_CltIO");
			controlSession.disconnect();
			// playState 1 is set by backToLogin, which disconnects on purpose. The resulting
			// IO error then only returns to the form held in loginScreen, with no alert.
			if (playState != 1)
			{

				if (errInfo != null)
				{
					errInfo = "Server is exited!CltIo" + errInfo;
				} else
				{
					errInfo = "Server is exited!CltIo";
				}
				showErrorAlert("Error", errInfo, 0);
				return;
			}
			midlet.setScreen(loginScreen);
			return;
		}
		if (errCode == 5)
		{
			System.out.println("catch_Exception exp_DecIO");
			controlSession.disconnect();

			if (errInfo != null)
			{
				errInfo = "Server is exited!DecIo" + errInfo;
			} else
			{
				errInfo = "Server is exited!DecIo";
			}
			showErrorAlert("Error", errInfo, 0);
			return;
		}
		if (errCode == 4)
		{
			System.out.println("catch_Exception exp_CltUnknown");
			controlSession.disconnect();

			if (errInfo != null)
			{
				errInfo = "Server is exited!CltUn" + errInfo;
			} else
			{
				errInfo = "Server is exited!CltUn";
			}
			System.out.println(errInfo);
			showErrorAlert("Error", errInfo, 0);
			return;
		}
		// Decoder errors (3 and 6) stop playback but keep the control session and return over
		// cameraListScreen. Connection errors disconnect and return over loginScreen.
		if (errCode == 3)
		{
			System.out.println("catch_Exception exp_DecUnknown");

			streamClient.stopPlayback();
			if (errInfo != null)
			{
				errInfo = "Decoder happens error!" + errInfo;
			} else
			{
				// Without details the message is "no disp!" instead of the decoder prefix.
				errInfo = "no disp!";
			}
			showErrorAlert("Error", errInfo, 1);
			return;
		}
		if (errCode == 6)
		{
			System.out.println("catch_Exception exp_DecOutOfMem");
			streamClient.stopPlayback();
			showErrorAlert("Error", "Decoder happens error!", 1);
			return;
		}
		System.out.println("catch_Exception Unknown" + errCode);
		controlSession.disconnect();
		showErrorAlert("Error", "Unknown error happened!", 0);
	}

	public final void showInfo(int errCode, int exceptionId)
	{
		String info = "Store: " + String.valueOf(errCode);
		String info2 = "ExpId: " + String.valueOf(exceptionId);
		Alert showAlert = new Alert(info, info2, null, AlertType.INFO);
		// The alert closes itself after 1000 ms.
		showAlert.setTimeout(1000);
		midlet.setScreen(showAlert);
	}

	/**
	 * Used only when start fails; the alert stays until dismissed.
	 */
	private void showAlert(String title, String info)
	{
		Alert alert = new Alert(title, info, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		midlet.setScreen(alert);
	}

	/**
	 * errState 0 returns to loginScreen after dismissal and 1 to cameraListScreen; any other value
	 * shows nothing.
	 */
	public final void showErrorAlert(String title, String info, int errState)
	{
		Alert alert = new Alert(title, info, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		if (errState == 0)
		{
			midlet.setAlert(alert, loginScreen);
		} else if (errState == 1)
		{
			midlet.setAlert(alert, cameraListScreen);
		}
	}

	// 解析摄像头列表协议，并将结果提交到摄像头列表界面 协议： 摄像头个数 + ’TAB‘ + 摄像头信息重复 摄像头信息：摄像头index +
	// ‘TAB’ + 摄像头名称 + ‘TAB’
	private int parseCameraList(String msg)
	{
		// Returns the announced count even when the loop stops early, so callers compare it with
		// cameraList.size(). Example: "2\t0\tA\t" returns 2 with one entry (0, "A").
		int count = 0;
		int nBeg = 0;
		int nEnd = 0;
		nEnd = msg.indexOf("\t", nBeg);
		if (nEnd == -1)
		{
			return count;
		}
		// 摄像头数量
		count = Integer.valueOf(msg.substring(nBeg, nEnd)).intValue();
		if (count <= 0)
		{
			return count;
		}
		CameraInfo camera;
		int camIndex;
		String camName;
		for (int i = 0; i < count; i++)
		{
			// Every field, including the last name, must end with a tab or the entry is not added.
			nBeg = nEnd + 1;
			nEnd = msg.indexOf("\t", nBeg);
			if (nEnd == -1)
			{
				break;
			}
			// 摄像头索引
			camIndex = Integer.valueOf(msg.substring(nBeg, nEnd)).intValue();
			nBeg = nEnd + 1;
			nEnd = msg.indexOf("\t", nBeg);
			if (nEnd == -1)
			{
				break;
			}
			// 摄像头名称
			camName = msg.substring(nBeg, nEnd);
			System.out.println("Get camera item : name=" + camName + " index=" + String.valueOf(camIndex));
			camera = new CameraInfo(camIndex, camName);
			cameraList.addElement(camera);
		}
		return count;
	}

	/**
	 * The null checks let this run before a player or renderer exists.
	 */
	public final void advanceProgress()
	{
		if (progressScreen != null)
		{
			progressScreen.requestRepaint();
		}
		if (streamClient != null)
		{
			if (streamClient.renderer != null)
			{
				streamClient.renderer.appendProgress();
			}
		}
	}

	private void showLoading(int state)
	{
		// progressScreen must already exist; start creates it before the first call.
		progressScreen.setState(state);
		midlet.setScreen(progressScreen);
	}

	public final void sendPtz(int ptzcode, int ptzmode)
	{
		System.out.println("PTZ Code = " + String.valueOf(ptzcode) + " Mode = "
				+ String.valueOf(ptzmode));
		// Sends the pan-tilt code and mode as a "yt" message; requires attachStreams to have run.
		commandWriter.send(MessageBuilder.buildYtMessage(ptzcode, ptzmode));
	}

}
