/*
 * Tests the two helpers of the streaming handlers. The submitted-bytes stream hands out written
 * bytes in write order over any number of reads and returns -1 when the reading thread is
 * interrupted while waiting. The punctuated-text listener merges pieces until the last text is
 * taken and keeps the whole text separately.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.text.service.sttext.STTextPunctuator.PunctuatedText;
import com.alvitra.text.service.sttext.STTextTranscriptionHandler.STTextTranscriptionHandlerPunctuatedTextListener;
import com.alvitra.text.service.sttext.STTextTranscriptionHandler.STTextTranscriptionInputStream;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The submitted-bytes stream and the punctuated-text listener of the streaming handlers. */
class STTextTranscriptionHandlerTest
{
    @Test
    void theStreamHandsOnWhatIsWrittenInOrderAndEndsOnInterrupt() throws Exception
    {
        STTextTranscriptionInputStream in = new STTextTranscriptionInputStream();
        in.write(new byte[] {1, 2, 3}, 0, 3);
        // Offset 1 and length 2 write only the bytes 4 and 5.
        in.write(new byte[] {9, 4, 5}, 1, 2);
        byte[] buffer = new byte[4];
        // Reading at offset 1 fills three places with 1, 2, 3 and leaves buffer[0] as 0.
        assertEquals(3, in.read(buffer, 1, 3));
        assertArrayEquals(new byte[] {0, 1, 2, 3}, buffer);
        assertEquals(4, in.read());
        // Asking for 4 bytes returns the single byte left, 5, instead of waiting to fill the
        // buffer.
        assertEquals(1, in.read(buffer, 0, 4));
        assertEquals(5, buffer[0]);
        // Every written byte has been read, so this returns without blocking.
        in.waitForAllBytesProcessed();

        Thread reader = Thread.currentThread();
        // Interrupts this thread after 200 ms, while the read below waits on the empty stream.
        CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignore) {
            }
            reader.interrupt();
        });
        assertEquals(-1, in.read(buffer, 0, 4));
    }

    private static String text(PunctuatedText text)
    {
        return text.getText() + "|" + text.getStartMs() + "-" + text.getEndMs() + "|" + text.getWordsCount();
    }

    @Test
    void theListenerMergesTextUntilTakenAndKeepsTheWhole()
    {
        STTextTranscriptionHandlerPunctuatedTextListener listener = new STTextTranscriptionHandlerPunctuatedTextListener();
        assertNull(listener.getPunctuatedTextLast());
        listener.onPunctuatedText(new PunctuatedText("Hello,", 480, 810, 1), 0, false);
        listener.onPunctuatedText(new PunctuatedText(" world.", 1200, 1500, 1), 0, false);
        // Merging concatenates the texts, keeps the first start 480 and the last end 1500, and
        // sums the counts: 1 + 1 = 2.
        assertEquals("Hello, world.|480-1500|2", text(listener.getPunctuatedTextLast()));
        // Taking the last text clears it.
        assertNull(listener.getPunctuatedTextLast());

        listener.onPunctuatedText(new PunctuatedText(" Call me", 2000, 2600, 2), 0, true);
        // The full text holds all three pieces, 1 + 1 + 2 = 4 words, and can be read again. After
        // a finishing piece the last text is null.
        assertEquals("Hello, world. Call me|480-2600|4", text(listener.getPunctuatedTextFull()));
        assertNull(listener.getPunctuatedTextLast());
        assertEquals("Hello, world. Call me|480-2600|4", text(listener.getPunctuatedTextFull()));
    }
}
