package com.st.stm32cube.ide.common.services.mx.rcp.rmi;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Mailbox shared by the plug-in and the IDE it launches: the IDE posts there the message of its
 * exit code, and the plug-in reads it back.
 */
public interface IMailBox extends Remote {

	/**
	 * Name under which the mailbox is bound in its RMI registry, for both sides.
	 */
	public static final String NAME = "MailBox";

	/**
	 * A message with its severity
	 */
	public static class Message implements Serializable {

		private static final long serialVersionUID = 1L;

		public enum Severity {
			INFO, ERROR
		}

		private final Severity severity;

		private final String message;

		public Message(final Severity severity, final String message) {
			this.severity = severity;
			this.message = message;
		}

		public String getMessage() {
			return this.message;
		}
	}

	/**
	 * @param exitCode the exit code of the IDE
	 * @return The message posted for that exit code, or null
	 */
	public abstract Message getMessage(int exitCode) throws RemoteException;

	/**
	 * Post the message of an exit code, replacing any earlier one.
	 *
	 * @param exitCode the exit code of the IDE
	 * @param message the message
	 */
	public abstract void setMessage(int exitCode, Message message) throws RemoteException;
}
