/*
 * Shows a modal progress dialog for a dump and, from a background daemon thread, refreshes its
 * elapsed time, dump file size and object count about once a second. The constructor builds
 * read-only label/value rows and a Cancel button, starts the refresher, then shows the dialog from
 * a second daemon thread so the caller is not blocked by modality. The refresher reaches the dump
 * file, the dumper and the text fields through this object's fields. Cancelling by button, Enter
 * key or window close cancels the dumper and exits the whole process.
 */
package org.obraria.dump.app.util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.obraria.dump.app.JVMDumper;

/**
 * Displays the dump progress to the user so we know everything is working ok.
 */
public class DumpGui {
	JDialog dialog;

	JButton cancel;

	JTextField tfFilename;
	JTextField tfFilesize;
	JTextField tfDuration;
	JTextField tfObjects;

	/**
	 * Polled by the refresher for its length; File.length gives 0 while the file does not exist,
	 * so the size field reads 0 until writing starts.
	 */
	File dumpFile;

	public static void main(String[] args) {
		try {
			// Runs the dialog with no dumper: the object count update then fails and is swallowed,
			// so that field stays at 0, and closing skips the dumper.
			new DumpGui(new File("c:\\temp\\dump.1"), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ticks roughly once a second with no exit from its loop; the constructor makes it a daemon,
	 * so it ends with the JVM rather than keeping it alive.
	 */
	static class ReaperThread extends Thread {
		Date started;
		/**
		 * Seconds component (0 to 59) of the elapsed time, written by updateTime and read by
		 * updateFileSize within the same tick.
		 */
		long sec;

		ReaperThread(DumpGui gui) {
			this.gui = gui;
			started = new Date();
			sec = 0;
		}

		public void run() {
			while (true) {
				try {
					// An interrupt only cuts the current wait short; the loop carries on with the
					// next refresh.
					Thread.sleep(1000);
				}
				catch (InterruptedException ignore) {
					// IGNORE
				}

				Date now = new Date();
				// updateTime must run before updateFileSize because it sets sec, which decides
				// whether the size is re-read on this tick.
				updateTime(now);
				updateFileSize();
				updateObjectDumpedCount();
			}
		}

		void updateObjectDumpedCount() {
			try {
				// Any exception here, such as from a null dumper, is swallowed so ticking
				// continues and the field keeps its last text.
				gui.tfObjects.setText(Integer.toString(gui.dumper.getEntityCount()));
			}
			catch (Exception ignore) {

			}
		}

		void updateFileSize() {
			// The size is only re-read when the seconds component is a multiple of 3, e.g. at
			// 00:00:03 or 00:01:27 but not at 00:00:04.
			if (sec % 3 == 0) {
				gui.tfFilesize.setText(Long.toString(gui.dumpFile.length()));
			}
		}

		void updateTime(Date now) {
			// Splits whole elapsed seconds into hours, minutes and seconds and pads each to two
			// digits: 3725 s gives hr 1, remainder 125, min 2, sec 5, shown as 01:02:05; 100 hours
			// or more print with three digits.
			long totalSeconds = (now.getTime() - started.getTime()) / 1000;

			long hr = totalSeconds / 3600;
			totalSeconds -= (hr * 3600);
			long min = totalSeconds / 60;
			sec = totalSeconds - (min * 60);
			String hrStr = Long.toString(hr);
			if (hrStr.length() == 1) {
				hrStr = "0".concat(hrStr);
			}
			String minStr = Long.toString(min);
			if (minStr.length() == 1) {
				minStr = "0".concat(minStr);
			}
			String secStr = Long.toString(sec);
			if (secStr.length() == 1) {
				secStr = "0".concat(secStr);
			}
			gui.tfDuration.setText(new StringBuffer().append(hrStr).append(":").append(minStr).append(":").append(secStr).toString());

		}

		private final DumpGui gui;

	}

	long objectCount = 45;

	Listener listener;

	JVMDumper dumper;

	Thread reaper;

	public DumpGui(File dumpFile, JVMDumper dumper) throws IOException {
		this.dumpFile = dumpFile;
		this.dumper = dumper;
		listener = new Listener();

		// create dialog
		dialog = new JDialog((Frame) null, "JVM Dumper", true);
		// Close requests do nothing by default; the listener's windowClosing sends them to
		// processClose instead.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(listener);

		// layout is BorderLayout for dialog
		JPanel mainPanel = new JPanel(new GridBagLayout());

		// some common useful defaults
		GridBagConstraints constraints = new GridBagConstraints();
		// One constraints object is reused for every add, so each setting carries over to later
		// components until reassigned; labels after the first row therefore also get fill
		// HORIZONTAL and weightx 1.0 from the preceding field.
		constraints.insets.top = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 5;
		constraints.anchor = GridBagConstraints.NORTHWEST;

		// create textfields

		JLabel label = new JLabel("Dumpfile name:");
		// RELATIVE makes the label the next-to-last cell and REMAINDER on the field ends the row,
		// so each label/value pair forms one row.
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(label, constraints);

		// Resolving the canonical path may throw IOException, which leaves the constructor before
		// the refresher starts or the dialog appears.
		tfFilename = new JTextField(dumpFile.getCanonicalPath(), 75);
		label.setLabelFor(tfFilename);
		Font tfFont = tfFilename.getFont();
		// Derives a monospaced font with the field's own style and size, then shares it across all
		// four value fields.
		Font monoFont = new Font("Monospaced", tfFont.getStyle(), tfFont.getSize());
		tfFilename.setFont(monoFont);
		tfFilename.setEditable(false);
		tfFilename.setBorder(new EmptyBorder(0, 0, 0, 0));
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets.left = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		mainPanel.add(tfFilename, constraints);

		constraints.insets.left = 5;
		constraints.anchor = GridBagConstraints.WEST;

		label = new JLabel("Current dump size:");
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(label, constraints);

		tfFilesize = new JTextField("0");
		label.setLabelFor(tfFilesize);
		tfFilesize.setFont(monoFont);
		tfFilesize.setEditable(false);
		tfFilesize.setBorder(new EmptyBorder(0, 0, 0, 0));
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets.left = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		mainPanel.add(tfFilesize, constraints);

		constraints.insets.left = 5;
		constraints.anchor = GridBagConstraints.WEST;
		label = new JLabel("Duration:");
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(label, constraints);

		tfDuration = new JTextField("00:00:00");
		label.setLabelFor(tfDuration);
		tfDuration.setFont(monoFont);
		tfDuration.setEditable(false);
		tfDuration.setBorder(new EmptyBorder(0, 0, 0, 0));
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets.left = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		mainPanel.add(tfDuration, constraints);

		constraints.insets.left = 5;
		constraints.anchor = GridBagConstraints.WEST;
		label = new JLabel("Objects dumped:");
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(label, constraints);

		tfObjects = new JTextField("0");
		label.setLabelFor(tfObjects);
		tfObjects.setFont(monoFont);
		tfObjects.setEditable(false);
		tfObjects.setBorder(new EmptyBorder(0, 0, 0, 0));
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets.left = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		mainPanel.add(tfObjects, constraints);

		dialog.getContentPane().add(mainPanel, BorderLayout.CENTER);

		// buttonpanel
		JPanel buttonPanel = new JPanel();

		cancel = new JButton("Cancel");
		cancel.setMnemonic(KeyEvent.VK_C);
		cancel.addActionListener(listener);
		buttonPanel.add(cancel);

		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Enter therefore triggers Cancel, as does the C mnemonic; both reach actionPerformed.
		dialog.getRootPane().setDefaultButton(cancel);

		reaper = new ReaperThread(this);
		reaper.setDaemon(true);
		reaper.start();

		dialog.pack();
		dialog.setLocationRelativeTo(null);

		// the dialog is modal, so show it from its own thread
		Thread showThread = new Thread() {
			public void run() {
				dialog.show();
			}
		};
		// Also a daemon, so the blocked show call does not keep the JVM alive once other threads
		// finish.
		showThread.setDaemon(true);
		showThread.start();

	}

	public void updateObjectCount(long objectCount) {
		this.objectCount = objectCount;
	}

	/**
	 * perform processing for a close event
	 */
	private void processClose() {
		// The dumper is cancelled before the process exits; System.exit below ends every thread,
		// including the dump itself. main shows the dialog with no dumper.
		if (dumper != null)
			dumper.cancel(); // make sure the dumper knows

		// remove the dialog
		dialog.dispose();

		System.exit(0);
	}

	/**
	 * internal listener class
	 */
	private class Listener implements WindowListener, ActionListener {
		public void windowActivated(WindowEvent e) {

		}

		public void windowOpened(WindowEvent e) {

		}

		/**
		 * the user implicitly pressed <i>Cancel </i> because he closed the dialog but we think this is like <i>Cancel </i>
		 */
		public void windowClosing(WindowEvent e) {
			processClose();
		}

		public void windowDeactivated(WindowEvent e) {

		}

		public void windowClosed(WindowEvent e) {

		}

		public void windowIconified(WindowEvent e) {

		}

		public void windowDeiconified(WindowEvent e) {

		}

		/**
		 * the user pressed the <i>cancel </i> button
		 */
		public void actionPerformed(ActionEvent e) {

			// check for buttons and not unintended stuff
			Object source = e.getSource();
			if (source == cancel) {
				processClose();
			}

		}
	}

}
