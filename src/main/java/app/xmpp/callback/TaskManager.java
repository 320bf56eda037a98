package app.xmpp.callback;

import app.xmpp.callback.packet.CustomIq;

import utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

/**
 * Pings the server of one connection at a fixed interval. When a ping gets no answer the pinging
 * stops and the registered tasks run.
 */
public class TaskManager {
	private static TaskManager instance;
	private XMPPConnection connection;
	private List<Task> tasks = new ArrayList<Task>();
	private Timer timer;

	private TaskManager(XMPPConnection connection) {
		this.connection = connection;
	}

	/**
	 * One manager per connection: asking for another connection stops the old manager's ping, so
	 * its tasks cannot run against the new connection.
	 */
	public static synchronized TaskManager getInstance(XMPPConnection connection) {
		if (instance == null || instance.connection != connection) {
			if (instance != null && instance.timer != null)
				instance.timer.cancel();
			instance = new TaskManager(connection);
		}
		return instance;
	}

	public void addTask(Task task) {
		tasks.add(task);
	}

	public synchronized void startPing(int seconds) {
		if (timer != null)
			timer.cancel();
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!ping()) {
					cancel();
					Logger.logWarning("TaskManager", "ping failed");
					for (Task task : tasks)
						task.execute();
				}
			}
		}, seconds * 1000L, seconds * 1000L);
	}

	/**
	 * Any answer, even an error, shows the connection is alive.
	 */
	private boolean ping() {
		try {
			CustomIq ping = new CustomIq();
			ping.setType(IQ.Type.GET);
			ping.setTo(connection.getServiceName());
			PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
			try {
				connection.sendPacket(ping);
				IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				return result != null;
			} finally {
				collector.cancel();
			}
		} catch (Exception e) {
			Logger.logWarning("TaskManager", "ping: " + e);
			return false;
		}
	}
}
