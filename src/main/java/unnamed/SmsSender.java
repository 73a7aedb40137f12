/*
 * Sends one text message at a time on a background thread. The constructor requires a named class
 * to load and then starts the worker thread. enqueue stores the number and text under the object
 * lock, marks the message pending and wakes the worker. run strips a "+86" or "+" prefix from the
 * number and builds the address from the prefix, the number and an optional ":suffix". It then
 * sends through Connector, reports success to the listener and clears pending. The prefix is read
 * at send time, so setPrefix should come before enqueue.
 */
package unnamed;

import java.io.IOException;

public final class SmsSender implements Runnable {
	private String phone; // 目的地手机号
	private String suffix; // 目的地号码后缀
	private String content; // 短信内容
	private String prefix; // 目的地号码前缀

	private ChoiceListener listener = null; // 处理短信发送后异步事件回调接口
	private boolean pending = false; // 标识短信是否正在发送
	private Thread worker = null;

	/**
	 * SmsSender 构造函数
	 */
	public SmsSender() throws ClassNotFoundException {
		// Construction fails with ClassNotFoundException before any thread starts if this class
		// cannot be loaded.
		Class.forName("com.a.a.g.b");
		this.listener = null;

		if (this.worker == null) {
			this.worker = new Thread(this);
			this.worker.start();
		}
	}

	/**
	 * SmsSender 构造函数
	 * 
	 * @param listener
	 *            - 处理短信发送后异步事件回调接口
	 */
	public SmsSender(ChoiceListener listener)
			throws ClassNotFoundException {
		Class.forName("com.a.a.g.b");
		this.listener = listener;

		if (this.worker == null) {
			this.worker = new Thread(this);
			this.worker.start();
		}
	}

	/**
	 * 设置目的地号码前缀
	 * 
	 * @param prefix
	 *            - 目的地号码前缀
	 */
	public final synchronized void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * 把要发送的短信加入发送对列
	 * 
	 * @param phone
	 *            - 目的地手机号
	 * @param content
	 *            - 短信内容
	 * @return - 是否成功地把短信加入发送对列
	 */
	public final synchronized boolean enqueue(String phone, String content) {
		boolean result = false;

		// Only one message can wait at a time. While one is pending, the call returns false and
		// the message is dropped.
		if (!this.pending) {
			this.phone = phone;
			this.content = content;
			this.pending = true;
			// With suffix null, the address is just the prefix and the number.
			this.suffix = null;

			result = true;
			this.notify();
		}

		return result;
	}

	@Override
	public final void run() {
		while (true) {
			// The send runs while holding the lock, so enqueue and setPrefix block until it
			// completes.
			synchronized (this) {
				if (!pending) {
					try {
						this.wait();
					} catch (Exception e) {
					}
				}

				// detect localized phone number
				int length = this.phone.length();
				String number;
				// A number beginning "+86" loses those three characters, and any other "+" number
				// loses only the plus.
				if (length >= 3 && this.phone.substring(0, 3).equals("+86")) {
					number = this.phone.substring(3);
				} else if (length > 0 && this.phone.substring(0, 1).equals("+")) {
					number = this.phone.substring(1);
				} else {
					number = this.phone;
				}

				try {
					javax.microedition.io.Connection con = null;
					com.a.a.g.c conn = null;
					String addr = null;
					boolean sent = false;

					if (this.suffix != null) {
						addr = new StringBuffer().append(this.prefix)
								.append(number).append(":")
								.append(this.suffix).toString();

					} else {
						addr = new StringBuffer().append(this.prefix)
								.append(number).toString();
					}

					try {
						// Open the MessageConnection.
						conn = (com.a.a.g.c) javax.microedition.io.Connector
								.open(addr);
						con = conn;

						// Create the message.
						com.a.a.g.f msg = (com.a.a.g.f) conn
								.an("text");
						msg.setAddress(addr);
						msg.ao(content);

						// Send the message.
						conn.a(msg);
						sent = true;

					} catch (Exception ex) {
						System.out.println(ex.getMessage());

					} finally {
						// Close the message connection.
						if (con != null) {
							con.close();
						}
						// Called from finally, so the listener also hears false when sending
						// fails.
						if (this.listener != null)
							this.listener.onChoice(sent);
					}
				} catch (IOException ex) {
					System.out.println(ex.getMessage());
				} catch (Exception ex) {
					System.out.println(ex.getMessage());
				} finally {
					// Cleared on every path, which lets the next enqueue succeed.
					this.pending = false;
				}
			}
		}
	}
}
