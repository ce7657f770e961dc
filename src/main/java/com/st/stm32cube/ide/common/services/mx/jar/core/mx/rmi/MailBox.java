package com.st.stm32cube.ide.common.services.mx.jar.core.mx.rmi;

import com.st.stm32cube.ide.common.services.mx.rcp.rmi.IMailBox;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.AlreadyBoundException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plug-in side of the mailbox: an RMI registry of its own, on a free port of this machine,
 * in which the mailbox is bound under {@link IMailBox#NAME}.
 */
public class MailBox implements IMailBox {

	private static final String RMI_HOSTNAME_PROPERTY = "java.rmi.server.hostname";

	private final Map<Integer, Message> messages = new ConcurrentHashMap<>();

	private int rmiServerPort;

	private MailBox() {
		// created by connectNewMailBox
	}

	/**
	 * Export a new mailbox and bind it in a new RMI registry on a free port.
	 *
	 * @return The mailbox, or null when it could not be connected
	 */
	public static MailBox connectNewMailBox() {
		// The IDE runs on this machine: unless the host says otherwise, it calls back on the
		// loopback.
		if (System.getProperty(RMI_HOSTNAME_PROPERTY) == null) {
			System.setProperty(RMI_HOSTNAME_PROPERTY, InetAddress.getLoopbackAddress().getHostAddress());
		}
		final MailBox mailBox = new MailBox();
		try {
			try (ServerSocket freePort = new ServerSocket(0)) {
				mailBox.rmiServerPort = freePort.getLocalPort();
			}
			LocateRegistry.createRegistry(mailBox.rmiServerPort).bind(NAME, UnicastRemoteObject.exportObject(mailBox, 0));
		} catch (IOException | AlreadyBoundException e) {
			e.printStackTrace();
			return null;
		}
		return mailBox;
	}

	public int getRmiServerPort() {
		return this.rmiServerPort;
	}

	/**
	 * Forget every message posted so far.
	 */
	public void clear() {
		this.messages.clear();
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.rcp.rmi.IMailBox#getMessage(int)
	 */
	@Override
	public Message getMessage(final int exitCode) {
		return this.messages.get(exitCode);
	}

	/**
	 * @see com.st.stm32cube.ide.common.services.mx.rcp.rmi.IMailBox#setMessage(int, com.st.stm32cube.ide.common.services.mx.rcp.rmi.IMailBox.Message)
	 */
	@Override
	public void setMessage(final int exitCode, final Message message) {
		this.messages.put(exitCode, message);
	}
}
