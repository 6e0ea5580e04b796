/*
 * Runs speech-to-text for one conversation on a background thread. start spawns a reader thread
 * that reads audio chunks from the input stream, feeds them to a Vosk Recognizer and turns each
 * result into a word list for the new-words listeners. When a punctuator is given, a listener
 * added in the constructor punctuates those words and passes the text to the punctuated-text
 * listeners. Those listeners can write a transcript file or batch text for a notify worker that
 * raises transcript events. Counters sit in a shared AudioInfo that callers read through copies,
 * and finishTask or waitForCompletion stop the thread from outside.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.Trace;
import com.alvitra.ds.lib.CountUpDownLatch;
import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.lib.concurrent.worker.MonitorDaemonWorker;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.audio.SLAudioInputStream;
import com.alvitra.slex.file.SLFileSessionContext;
import com.alvitra.text.service.sttext.core.STTextModelUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.vosk.Recognizer;

/**
 * Owns the recognizer, the input stream and the reader thread for one conversation, and passes the
 * conversation id to the superclass.
 */
public class STTextTranscribeTask extends AbstractServiceBackgroundTask {
	private final ConversationId conversationId;
	/**
	 * Not final, so setRecognizer can replace it; the reader thread reads this field on each use
	 * and closes whichever recognizer it holds when the loop ends.
	 */
	private Recognizer recognizer;
	private final InputStream audioInputStream;
	private final STText callable;
	private PunctuationParams punctuationParams;
	private final STTextPunctuator punctuator;
	private Thread thread;
	/**
	 * Copy-on-write lists let listeners be added or removed while the reader thread iterates them;
	 * each iteration sees the list as it was when the iteration began.
	 */
	private List<STTextOnNewWordsListener> onNewWordsListeners = new CopyOnWriteArrayList<>();
	private List<STTextOnPunctuatedTextListener> onPunctuatedTextListeners = new CopyOnWriteArrayList<>();
	private BiConsumer<byte[], Integer> onNewBytesListener;
	/**
	 * Written by start, by the reader thread and by finishTask; the loop checks it before each
	 * read, so clearing it ends the loop once the current read returns.
	 */
	private volatile boolean isRunning;
	private volatile boolean isFinished = false;
	private Consumer<String> onExceptionMessage;
	/**
	 * When true, a read of 0 or -1 ends the loop; when false, a read of 0 sleeps 500 ms and a read
	 * of -1 just reads again.
	 */
	private boolean stopOnStreamEnd = false;
	private STTextNotifyListener stTextNotifyListener;
	private List<STTextAudioDispatch> audioDispatches = new CopyOnWriteArrayList<>();
	private final AudioInfo audioInfo = new AudioInfo();
	/**
	 * The reader thread also counts this down once when it ends, so a caller waiting on it is
	 * released even if its marker is never read.
	 */
	private final CountUpDownLatch countUpDownLatch = new CountUpDownLatch();

	/**
	 * Identity of the conversation; the notify worker copies its id, type and username into every
	 * event it raises.
	 */
	public static class ConversationId {
		private final String id;
		private String type;
		private final String username;
		private final String slSessionName;
		private SLFileSessionContext slFileSessionContext;

		public ConversationId(String id, String type, String username, String slSessionName, SLFileSessionContext slFileSessionContext) {
			this.id = id;
			this.type = type;
			this.username = username;
			this.slSessionName = slSessionName;
			this.slFileSessionContext = slFileSessionContext;
		}

		public String getId() {
			return id;
		}

		public String getUsername() {
			return username;
		}

		public String getSlSessionName() {
			return slSessionName;
		}

		public SLFileSessionContext getSlFileSessionContext() {
			return slFileSessionContext;
		}

		public String getType() {
			return type;
		}
	}

	/**
	 * Counters and settings written by the task and its reader thread. Only the two increment
	 * methods are synchronized, so other fields can be read while they are being changed.
	 */
	public static class AudioInfo {
		private String endPhrase;
		private List<String> endPhraseWords;
		private int maxDurationSeconds;
		private long startedAt;
		private long stoppedAt;
		private long wordsCount;
		private long wordsLength;
		private long totalBytesRead;
		private long totalBytesSentToTranscript;
		private STText.AudioFormat audioFormat;
		private String outputWavFile;
		private String transcriptFile;
		private int notifyIntervalSeconds;
		private int notifyWordCount;

		public AudioInfo() {
		}

		public AudioInfo(AudioInfo from) {
			this.startedAt = from.startedAt;
			this.stoppedAt = from.stoppedAt;
			this.endPhrase = from.endPhrase;
			this.maxDurationSeconds = from.maxDurationSeconds;
			this.wordsCount = from.wordsCount;
			this.wordsLength = from.wordsLength;
			this.totalBytesRead = from.totalBytesRead;
			this.totalBytesSentToTranscript = from.totalBytesSentToTranscript;
			this.audioFormat = from.audioFormat;
			this.outputWavFile = from.outputWavFile;
			this.transcriptFile = from.transcriptFile;
			this.notifyIntervalSeconds = from.notifyIntervalSeconds;
			this.notifyWordCount = from.notifyWordCount;
		}

		public long getStartedAt() {
			return startedAt;
		}

		public long getStoppedAt() {
			return stoppedAt;
		}

		public String getEndPhrase() {
			return endPhrase;
		}

		public List<String> getEndPhraseWords() {
			return endPhraseWords;
		}

		public int getMaxDurationSeconds() {
			return maxDurationSeconds;
		}

		public boolean isFinished() {
			return stoppedAt == 0;
		}

		/**
		 * Measures from startedAt to now while stoppedAt is 0, otherwise to stoppedAt; startedAt
		 * 1000 and stoppedAt 6000 give 5000 ms.
		 */
		public long getDuration() {
			return (isFinished() ? System.currentTimeMillis() : stoppedAt) - startedAt;
		}

		/**
		 * Synchronized so increments from different threads do not lose counts.
		 */
		synchronized public void incrementWordsCount(int count) {
			this.wordsCount += count;
		}

		public long getWordsCount() {
			return wordsCount;
		}

		synchronized public void incrementWordsLength(long length) {
			this.wordsLength += length;
		}

		public long getWordsLength() {
			return wordsLength;
		}

		public long getTotalBytesRead() {
			return totalBytesRead;
		}

		public long getTotalBytesSentToTranscript() {
			return totalBytesSentToTranscript;
		}

		public STText.AudioFormat getAudioFormat() {
			return audioFormat;
		}

		public String getOutputWavFile() {
			return outputWavFile;
		}

		public String getTranscriptFile() {
			return transcriptFile;
		}

		public int getNotifyIntervalSeconds() {
			return notifyIntervalSeconds;
		}

		public int getNotifyWordCount() {
			return notifyWordCount;
		}
	}

	public STTextTranscribeTask(
		ConversationId conversationId,
		final Recognizer recognizer,
		InputStream audioInputStream,
		STText.AudioFormat audioFormat,
		STText callable,
		STTextPunctuator punctuator
	) {
		super(conversationId.getId());
		this.conversationId = conversationId;
		this.recognizer = recognizer;
		this.audioInputStream = audioInputStream;
		this.callable = callable;
		this.punctuator = punctuator;
		this.audioInfo.audioFormat = audioFormat;

		// Punctuated-text listeners are fed only through this listener, so without a punctuator
		// none of them is ever called. When the punctuator returns null, nothing is forwarded;
		// otherwise the text goes out with the same byte count and finish flag.
		if (this.punctuator != null) {
			addOnNewWordsListener((words, totalProcessedBytes, finish) -> {
                    STTextPunctuator.PunctuatedText punctuatedText = this.punctuator.punctuate(words, finish);
                    if (punctuatedText != null) {
                    	for(STTextOnPunctuatedTextListener onPunctuatedTextListener : onPunctuatedTextListeners) {
							onPunctuatedTextListener.onPunctuatedText(punctuatedText, totalProcessedBytes, finish);
						}
					}
				});
		}
	}

	/**
	 * Listeners run in the order they were added, on the reader thread, after the constructor's
	 * punctuation listener if there is one.
	 */
	public void addOnNewWordsListener(STTextOnNewWordsListener onNewWordsListener) {
		onNewWordsListeners.add(onNewWordsListener);
	}

	public void removeOnNewWordsListener(STTextOnNewWordsListener onNewWordsListener) {
		onNewWordsListeners.remove(onNewWordsListener);
	}

	public void addOnPunctuatedTextListener(STTextOnPunctuatedTextListener onPunctuatedTextListener) {
		onPunctuatedTextListeners.add(onPunctuatedTextListener);
	}

	public List<STTextOnPunctuatedTextListener> getOnPunctuatedTextListeners() {
		return onPunctuatedTextListeners;
	}

	public void removeOnPunctuatedTextListener(STTextOnPunctuatedTextListener onPunctuatedTextListener) {
		onPunctuatedTextListeners.remove(onPunctuatedTextListener);
	}

	/**
	 * Splits on single spaces and drops the empty pieces, so " stop   now " becomes [stop, now]. A
	 * null phrase clears both fields, which turns off the end-phrase check.
	 */
	public void setEndPhrase(String endPhrase) {
		this.audioInfo.endPhrase = endPhrase;
		this.audioInfo.endPhraseWords = this.audioInfo.endPhrase != null 
			? Arrays.stream(endPhrase.split(" "))
					.map(w -> w.trim())
					.filter(w -> w.length() > 0)
					.collect(Collectors.toList())
			: null;
	}

	public void setOnExceptionMessage(Consumer<String> onExceptionMessage) {
		this.onExceptionMessage = onExceptionMessage;
	}

	// set transcript file
	public void setTranscriptFile(String transcriptFile, OutputStream transcriptOutputStream, boolean explain) {
		// In explain mode, each non-empty word batch is written as JSON objects: "[" before the
		// first batch and ",\n" between batches. Otherwise only punctuated text is written, and
		// that needs a punctuator. Write errors are logged and do not stop the transcription.
		this.audioInfo.transcriptFile = transcriptFile;
		if (explain) {
			class STTextOnNewWordsListenerImpl implements STTextOnNewWordsListener {
				/**
				 * Counts the words already written, so the opening bracket is written once and
				 * each later batch gets a separator.
				 */
				int processedWordsCount = 0;
				@Override
				public void onNewWords(List<STText.TranscribeExplainedWord> words, long totalProcessedBytes, boolean finish) {
					if (words.size() > 0) {
						try {
							if (processedWordsCount == 0) {
								transcriptOutputStream.write("[\n".getBytes());
							}
							if (processedWordsCount > 0 && words.size() > 0) {
								transcriptOutputStream.write(",\n".getBytes());
							}
							transcriptOutputStream.write(
									words.stream().map(word -> {
										try {
											return STTextModelUtils.getJsonSerializer().serialize(word);
										} catch (SerializerException e) {
											// Wraps the checked exception so it can leave the
											// lambda. The outer catch logs it, and the batch's
											// words are not counted.
											throw new RuntimeException(e);
										}
									}).collect(Collectors.joining(",\n")).getBytes());

							processedWordsCount += words.size();
						} catch (Exception e) {
							Trace.logException(this, e, true);
						}
					}
				}
			}
			addOnNewWordsListener(new STTextOnNewWordsListenerImpl());
		} else {
			addOnPunctuatedTextListener((punctuatedText, totalProcessedBytes, finish) -> {
				try {
					transcriptOutputStream.write(punctuatedText.getText().getBytes());
				} catch (IOException e) {
					Trace.logException(this, e, true);
				}
			});
		}
	}

	public void setOutputWavFile(String outputWavFile) {
		this.audioInfo.outputWavFile = outputWavFile;
	}

	public void setMaxDuration(int maxDurationSeconds) {
		this.audioInfo.maxDurationSeconds = maxDurationSeconds;
	}

	/**
	 * Marks the task running and stamps startedAt before the thread exists, so isRunning is
	 * already true when start returns.
	 */
	public void start() {
		isRunning = true;
		audioInfo.startedAt = System.currentTimeMillis();
		audioInfo.stoppedAt = 0;

		thread = new Thread(() -> {
			// Clock for the max-duration check, taken when the thread begins, slightly later than
			// audioInfo.startedAt.
			long startTime = System.currentTimeMillis();
			// Each read returns at most 16 KiB. The same buffer is reused on every read and handed
			// to onNewBytesListener, so a listener must copy any bytes it keeps.
			byte[] bytes = new byte[16 * 1024];

			class ResultHandler {
				/**
				 * Converts one recognizer JSON result to words, updates the counts and notifies
				 * the new-words listeners. It returns true when the end phrase is found, which
				 * makes the caller leave the loop. Each non-empty word adds its length plus one to
				 * wordsLength, so [hi, there] adds 3 + 6 = 9.
				 */
				boolean process(String result, boolean finish) {
					List<STText.TranscribeExplainedWord> currentWords = callable.convertResultToWords(result);
					audioInfo.incrementWordsCount(currentWords.size());
					audioInfo.incrementWordsLength(
						currentWords.stream()
							.filter(w -> w.getWord().length() > 0)
							.map(w -> w.getWord().length() + 1)
							.collect(Collectors.summarizingInt(i -> i))
							.getSum());
					onNewWordsListeners.forEach(listener -> listener.onNewWords(currentWords, audioInfo.totalBytesSentToTranscript, finish));
					if (audioInfo.endPhrase != null) {
						String currentWordsString = currentWords.stream().map(w -> w.getWord())
								.collect(Collectors.joining(" "));
						// Matches the space-joined words of this one result against the lowercased
						// phrase, so a phrase split across two results is not found.
						if (currentWordsString.contains(audioInfo.endPhraseWords.stream().collect(Collectors.joining(" "))
								.toLowerCase())) {
							return true;
						}
					}
					return false;
				}
			}
			ResultHandler resultHandler = new ResultHandler();

			// Thread.interrupted clears the interrupt flag as it checks it; an interrupt from
			// finishTask ends the loop here or in the sleep.
			while (isRunning && !Thread.interrupted()) {
				try {
					int readLength = audioInputStream.read(bytes);
					// A read of 0 means there is no data yet, and the 500 ms sleep keeps the loop
					// from spinning.
					if (readLength == 0) {
						if (stopOnStreamEnd) {
							isRunning = false;
							break;
						}
						Thread.sleep(500L);
					} else if (readLength == -1) {
						if (stopOnStreamEnd) {
							isRunning = false;
							break;
						}
					} else {
						// A lone 0x0F byte is a control marker, not audio. It is never passed to
						// onNewBytesListener or counted in totalBytesRead. Only its pending final
						// result is taken, and only it counts the latch down: a sync submit counts
						// up once for it and waits until its result is taken.
						if (readLength == 1 && bytes[0] == 0x0F) { // 0x0F - force push for Vosk
							if (resultHandler.process(recognizer.getFinalResult(), false))
								break;
							countUpDownLatch.countDown();
						} else {
							if (onNewBytesListener != null) {
								onNewBytesListener.accept(bytes, readLength);
							}
							audioInfo.totalBytesRead += readLength;

							// Vosk returns true when it has closed an utterance, which getResult
							// then returns. Otherwise the bytes stay in the recognizer for a later
							// or final result. Both paths count the bytes as sent.
							if (recognizer.acceptWaveForm(bytes, readLength)) {
								audioInfo.totalBytesSentToTranscript += readLength;
								if (resultHandler.process(recognizer.getResult(), false))
									break;
							} else {
								audioInfo.totalBytesSentToTranscript += readLength;
							}
						}
					}
				} catch (InterruptedException exception) {
					Trace.logInfo(this, "Thread is interrupted.");
					break;
				} catch (Exception exception) {
					Trace.logError(this, "Read from audio input stream failed, stopping task.");
					Trace.logException(this, exception, true);
					if (onExceptionMessage != null) {
						onExceptionMessage.accept(exception.toString());
					}
					break;
				}
				// Checked after every read, so a blocking read can carry the task past the limit.
				// With a 30 s limit, the loop stops at the first check at or after 30000 ms.
				if (audioInfo.maxDurationSeconds > 0 && System.currentTimeMillis() - startTime >= audioInfo.maxDurationSeconds * 1000) {
					Trace.logInfo(this, "Finish audio stream because duration is more that " + audioInfo.maxDurationSeconds + " seconds.");
					break;
				}
			}

			// Passes finish as true so that listeners, the punctuation listener included, can
			// flush what they hold.
			try {
				if (recognizer != null) {
					resultHandler.process(recognizer.getFinalResult(), true);
				}
			} catch (Exception exception) {
				Trace.logError(this, "Read from audio input stream failed, stopping task.");
				Trace.logException(this, exception, true);
				if (onExceptionMessage != null) {
					onExceptionMessage.accept(exception.toString());
				}
			}
			// Runs after a break or an error too, so a caller waiting on the latch is not held
			// until its timeout.
			countUpDownLatch.countDown();

			// stoppedAt is written before the volatile isRunning is cleared, so a thread that sees
			// isRunning false also sees the stop time.
			this.audioInfo.stoppedAt = System.currentTimeMillis();
			Trace.logInfo(this, "Audio stream reader is finished.");
			isRunning = false;

			if (recognizer != null) {
				recognizer.close();
			}
			try {
				audioInputStream.close();
			} catch (IOException e) {
				Trace.logException(this, e, true);
			}
			// The reader thread and finishTask both call this. The isFinished flag, checked and set
			// under the task's lock, keeps the consumers to one run.
			callOnFinishTaskConsumers();
		});
		thread.start();

		// The notify worker starts after the reader thread and collects punctuated text on its own
		// interval.
		if (stTextNotifyListener != null) {
			stTextNotifyListener.start();
		}
	}

	/**
	 * Stops the notify worker first and asks an SLAudioInputStream to stop reading. After a
	 * one-second wait for the reader to drain, it clears isRunning and joins for up to 2 s. If the
	 * thread is still alive, it interrupts it and joins 2 s more. Errors from the close request
	 * and from the sleep are ignored.
	 */
	@Override
	public void finishTask() {
		try {
			if (stTextNotifyListener != null) {
				stTextNotifyListener.stop();
				stTextNotifyListener = null;
			}
			if (audioInputStream != null) {
				try {
					Trace.logInfo(this, this.conversationId.getId() + ": " + "close audio stream on frontend.");
					if (audioInputStream instanceof SLAudioInputStream) {
						((SLAudioInputStream) audioInputStream).closeReading();
					}
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
			// Read once into a local, because waitForCompletion can set the field to null.
			Thread thread = this.thread;
			if (thread != null) {
				isRunning = false;
				Trace.logInfo(this, this.conversationId.getId() + ": " + "waiting for thread finish.");
				thread.join(2000L);
				if (thread.isAlive()) {
					Trace.logInfo(this, this.conversationId.getId() + ": " + "interrupting thread");
					thread.interrupt();
					thread.join(2000L);
				}
				this.thread = null;
				// Runs even if the thread is still alive after both joins; isFinished keeps the
				// reader thread's own call from running the consumers again.
				callOnFinishTaskConsumers();
			}
		} catch (Exception e) {
			Trace.logException(this, e, true);
			if (onExceptionMessage != null) {
				onExceptionMessage.accept("\n\nFailed to await audio stream finish: " + e.toString() + "\n\n");
			}
		}
	}

	/**
	 * Synchronized on the task, so the reader thread and finishTask cannot both see isFinished as
	 * false.
	 */
	private synchronized void callOnFinishTaskConsumers() {
		if (!isFinished) {
			isFinished = true;
			onTaskFinishConsumers.forEach(onTaskFinishConsumer -> {
				onTaskFinishConsumer.accept(id);
			});
		}
	}

	/**
	 * A positive delay waits that many seconds and calls finishTask if the thread is still alive;
	 * zero or less waits with no limit. It needs start to have run first, since with no thread the
	 * NullPointerException is logged and reported through onExceptionMessage.
	 */
	@Override
	public void waitForCompletion(int delaySeconds) {
		try {
			if (delaySeconds > 0) {
				try {
					thread.join(delaySeconds * 1000);
					if (!thread.isAlive()) {
					    thread = null;
                    }
				} catch (InterruptedException ignore) {
					// ignore
				}
			} else {
				thread.join();
				thread = null;
			}
			// Still set only after a bounded wait that timed out or was interrupted.
			if (thread != null) {
				finishTask();
			}
		} catch (Exception e) {
			Trace.logException(this, e, true);
			if (onExceptionMessage != null) {
				onExceptionMessage.accept("\n\nFailed to await audio stream finish: " + e.toString() + "\n\n");
			}
		}
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	public ConversationId getConversationId() {
		return conversationId;
	}

	public AudioInfo getAudioInfo() {
		// Returns a copy, so callers read a snapshot rather than fields the reader thread is
		// changing.
		return new AudioInfo(audioInfo);
	}

	public BiConsumer<byte[], Integer> getOnNewBytesListener() {
		return onNewBytesListener;
	}

	public STTextTranscribeTask setOnNewBytesListener(BiConsumer<byte[], Integer> onNewBytesListener) {
		this.onNewBytesListener = onNewBytesListener;
		return this;
	}

	public void addAttachedAudioDispatch(STTextAudioDispatch audioDispatch) {
		audioDispatches.add(audioDispatch);
	}

	public void removeAttachedAudioDispatch(STTextAudioDispatch audioDispatch) {
		audioDispatches.remove(audioDispatch);
	}

	public List<STTextAudioDispatch> getAudioDispatches() {
		return audioDispatches;
	}

	/**
	 * A positive interval creates the notify listener and registers it for punctuated text; an
	 * interval of 0 or less only stores the values. Call this before start, because start is where
	 * the worker is started.
	 */
	public void setNotifyOptions(int notifyIntervalSeconds, int notifyWordCount) {
		this.audioInfo.notifyIntervalSeconds = notifyIntervalSeconds;
		this.audioInfo.notifyWordCount = notifyWordCount;
		if (notifyIntervalSeconds > 0) {
			stTextNotifyListener = new STTextNotifyListener(notifyIntervalSeconds, notifyWordCount);
			addOnPunctuatedTextListener(stTextNotifyListener);
		}
	}

	public STTextTranscribeTask setStopOnStreamEnd(boolean stopOnStreamEnd) {
		this.stopOnStreamEnd = stopOnStreamEnd;
		return this;
	}

	/**
	 * Collects punctuated text from the reader thread. Every notifyIntervalSeconds, a worker
	 * merges the collected batch and raises one transcript event for it.
	 */
	private class STTextNotifyListener implements STTextOnPunctuatedTextListener {
		private final int notifyIntervalSeconds;
		private final int notifyWordCount;
		private final List<STTextPunctuator.PunctuatedText> punctuatedTexts = new ArrayList<>();
		// The punctuated text raised so far, kept only with a word count. Only the worker touches it.
		private final StringBuilder transcriptText = new StringBuilder();
		private MonitorDaemonWorker worker;

		public STTextNotifyListener(int notifyIntervalSeconds, int notifyWordCount) {
			this.notifyIntervalSeconds = notifyIntervalSeconds;
			this.notifyWordCount = notifyWordCount;
		}

		public void start() {
			try {
				worker = new MonitorDaemonWorker("STTextNotifyListener." + STTextTranscribeTask.this.conversationId,
						"Raises events with punctuated transcript", notifyIntervalSeconds * 1000) {
					// Merges and clears under the same lock that onPunctuatedText takes, so no
					// text added between the two steps is lost. The event is raised outside the
					// lock, so event delivery never blocks the reader thread.
					@Override
					protected void doExecute() {
						STTextPunctuator.PunctuatedText punctuatedText = null;
						synchronized (STTextNotifyListener.this) {
							punctuatedText = STTextPunctuator.PunctuatedTextBuilder.merge(punctuatedTexts);
							punctuatedTexts.clear();
						}
						// An interval with no new text, or with only empty text, raises nothing.
						if (punctuatedText != null && punctuatedText.getText().length() > 0) {
							try {
								raiseAudioNotifyEvent(punctuatedText);
							} catch (Exception exception) {
								Trace.logError(this, "Failed to raise event.audio.Transcript event.");
								Trace.logException(this, exception, true);
							}
						}
					}
				};
			} catch (FabricException exception) {
				Trace.logException(this, exception, true);
				// STTextException is unchecked and leaves the task's start method after the reader
				// thread is already running.
				throw new STTextException("Failed to create STTextNotifyListener thread: " + exception.toString());
			}
			worker.start();
		}

		public void stop() {
			if (worker != null) {
				worker.stop();
			}
		}

		@Override
		public void onPunctuatedText(STTextPunctuator.PunctuatedText punctuatedText, long totalProcessedBytes, boolean finish) {
			synchronized (this) {
				punctuatedTexts.add(punctuatedText);
			}
		}

		private void raiseAudioNotifyEvent(STTextPunctuator.PunctuatedText punctuatedText) throws Exception {
			// With a word count, the text is the last words of the whole transcript so far.
			String text = punctuatedText.getText();
			// With notifyWordCount 3 and a transcript so far of "a b c d e", the event text is "c
			// d e"; when there are fewer words than the count, all of them are sent.
			if (notifyWordCount > 0) {
				transcriptText.append(text);
				String[] words = transcriptText.toString().trim().split("\\s+");
				text = String.join(" ", Arrays.copyOfRange(words, Math.max(0, words.length - notifyWordCount), words.length));
			}
			TextEvent event = (TextEvent) EventDatagramFactory.getInstance().createEvent("event.audio.Transcript");

			event.setEventGroupId(conversationId.getId());
			event.setEventStringProperty("audioTranscriptType", conversationId.getType() != null ? conversationId.getType() : "");
			event.setEventStringProperty("conversationId", conversationId.getId());
			event.setEventStringProperty("serviceName", callable.getServiceContext().getType() + "." + callable.getServiceContext().getName());
			event.setEventStringProperty("transcriptFile", getAudioInfo().getTranscriptFile() != null ? getAudioInfo().getTranscriptFile() : "");
			event.setEventLongProperty("transcriptSize", getAudioInfo().getWordsLength());
			event.setEventIntProperty("transcriptWords", (int) getAudioInfo().getWordsCount());
			event.setEventIntProperty("bitRate", getAudioInfo().getAudioFormat().getSampleSizeInBits());
			event.setEventStringProperty("userName", getConversationId().getUsername());
			event.setEventLongProperty("audioStartedAt", getAudioInfo().getStartedAt());
			event.setEventStringProperty("audioStartedAtUtc", DataspaceDateTime.getSqlTimestampString(getAudioInfo().getStartedAt(), 0));
			// Counts seconds from audio start to the moment of raising, not from the start of the
			// batch.
			event.setEventIntProperty("audioDurationSeconds", (int)((System.currentTimeMillis() - getAudioInfo().getStartedAt()) / 1000));
			// Span of the merged batch, cut to whole seconds: 500 ms to 5000 ms gives 4.
			event.setEventIntProperty("transcriptDurationSeconds", (int)((punctuatedText.getEndMs() - punctuatedText.getStartMs()) / 1000));
			event.setText(text);

			callable.getServiceContext().raiseEvent(event, 0L);
		}
	}

	public void setAudioFormat(STText.AudioFormat audioFormat) {
		this.audioInfo.audioFormat = audioFormat;
	}

	public Recognizer getRecognizer() {
		return recognizer;
	}

	/**
	 * The reader thread uses whatever recognizer this field holds at its next read and closes only
	 * that one at the end.
	 */
	public void setRecognizer(Recognizer recognizer) {
		this.recognizer = recognizer;
	}

	public InputStream getAudioInputStream() {
		return audioInputStream;
	}

	public void countUpDownLatchUp() {
		countUpDownLatch.countUp();
	}

	/**
	 * Waits on the latch with a bound of 5000L. On interrupt it restores the thread's interrupt
	 * flag and returns.
	 */
	public void waitForCountUpDownLatch() {
		try {
			countUpDownLatch.await(5000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
