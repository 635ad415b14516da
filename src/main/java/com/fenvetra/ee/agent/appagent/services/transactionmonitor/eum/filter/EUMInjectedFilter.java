/*
 * Wraps each HTTP response so that, when its content type names HTML, everything the application
 * writes is fed into an EUMHtmlParser.MyCharBuffer instead of going straight to the real writer or
 * stream. doFilter brackets the chain with EUMFilterSupport.start and end, and after the chain
 * returns it calls finish so the parser's held-back text is written. The wrapper creates at most
 * one MyPrintWriter with its OutputDelegate and at most one MyServletOutputStream, and each
 * delegate feeds its parser together with itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * The filter the agent adds to a web application: it passes the pages the application writes through the
 * parser that writes the end user monitoring scripts into them. It and its nested classes are defined in the
 * application's class loader and use nothing of the agent but its public interface.
 */
public class EUMInjectedFilter implements Filter {

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Non-HTTP responses pass through untouched, with no support bracket and no parsing.
        if (!(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }
        // start and end are paired by the finally block, so end runs even when the chain throws.
        EUMFilterSupport.start();
        try {
            MyHttpServletResponse wrapper = new MyServletResponseWrapper((HttpServletResponse) response);
            chain.doFilter(request, (ServletResponse) wrapper);
            // finish is reached only when the chain returns normally; after an exception the
            // parser's held-back text is not written here.
            wrapper.finish();
        } finally {
            EUMFilterSupport.end();
        }
    }

    /** A response whose page goes through the parser. */
    public interface MyHttpServletResponse {
        /** Writes out what the parser holds back. */
        void finish() throws IOException;
    }

    /** Takes the characters of the page and hands what the parser makes of them to the response's writer or stream. */
    public static class OutputDelegate extends Writer {
        /**
         * Each delegate owns its own parser, so a response's writer and stream are parsed
         * separately.
         */
        private final EUMHtmlParser.MyCharBuffer parser = new EUMHtmlParser.MyCharBuffer();
        private final Writer writer;
        private final OutputStream stream;
        private final String charset;

        OutputDelegate(Writer writer) {
            this.writer = writer;
            this.stream = null;
            this.charset = null;
        }

        /** Over a byte stream, each byte is one character; the scripts are encoded in the response's charset. */
        OutputDelegate(OutputStream stream, String charset) {
            this.writer = null;
            this.stream = stream;
            this.charset = charset;
        }

        /**
         * Over a stream, OutputStream.write keeps only the low eight bits of c.
         */
        void emit(int c) throws IOException {
            if (writer != null) {
                writer.write(c);
            } else {
                stream.write(c);
            }
        }

        void emitText(String text) throws IOException {
            if (writer != null) {
                writer.write(text);
            } else {
                // Inserted text is encoded in the charset given at construction, while single
                // characters from emit go out as raw values.
                stream.write(text.getBytes(charset));
            }
        }

        @Override
        public void write(int c) throws IOException {
            // The mask keeps a writer's value to one UTF-16 unit and a stream's to one byte, so
            // e.g. an int of -1 from the stream is fed as 255.
            parser.feed(c & (writer != null ? 0xffff : 0xff), this);
        }

        @Override
        public void write(char[] chars, int offset, int length) throws IOException {
            // Characters are fed one at a time from offset to offset + length - 1, with no mask.
            for (int i = offset; i < offset + length; i++) {
                parser.feed(chars[i], this);
            }
        }

        @Override
        public void flush() throws IOException {
            if (writer != null) {
                writer.flush();
            } else {
                stream.flush();
            }
        }

        void finish() throws IOException {
            parser.flush(this);
            flush();
        }

        @Override
        public void close() throws IOException {
            // The parser is emptied before the target closes, so its held-back text is not lost.
            finish();
            if (writer != null) {
                writer.close();
            } else {
                stream.close();
            }
        }
    }

    /** The response's writer, through the parser. */
    public static class MyPrintWriter extends PrintWriter {
        MyPrintWriter(OutputDelegate delegate) {
            super(delegate);
        }
    }

    /** The response's stream, through the parser. */
    public static class MyServletOutputStream extends ServletOutputStream {
        private final ServletOutputStream target;
        private final OutputDelegate delegate;

        MyServletOutputStream(ServletOutputStream target, String charset) {
            this.target = target;
            this.delegate = new OutputDelegate(target, charset);
        }

        @Override
        public void write(int b) throws IOException {
            // Only single-byte writes are overridden; the bulk writes inherited from OutputStream
            // call this once per byte.
            delegate.write(b);
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

        void finish() throws IOException {
            delegate.finish();
        }

        public boolean isReady() {
            return target.isReady();
        }

        public void setWriteListener(WriteListener listener) {
            target.setWriteListener(listener);
        }
    }

    /** Gives the application the writer or stream through the parser while it writes a page. */
    public static class MyServletResponseWrapper extends HttpServletResponseWrapper implements MyHttpServletResponse {
        /**
         * Created on the first getWriter of a page and reused; writerDelegate is kept beside it
         * because finish needs the delegate itself.
         */
        private MyPrintWriter writer;
        private OutputDelegate writerDelegate;
        private MyServletOutputStream stream;

        public MyServletResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        /**
         * Checked on every call against the current content type, so it must be set before the
         * writer or stream is first requested if the page is to be parsed.
         */
        private boolean isPage() {
            return EUMHtmlParserHelper.isHtml(getContentType());
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (!isPage()) {
                return super.getWriter();
            }
            if (writer == null) {
                writerDelegate = new OutputDelegate(super.getWriter());
                writer = new MyPrintWriter(writerDelegate);
            }
            return writer;
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (!isPage()) {
                return super.getOutputStream();
            }
            if (stream == null) {
                // The response's character encoding at this moment becomes the charset of the
                // inserted scripts.
                stream = new MyServletOutputStream(super.getOutputStream(), getCharacterEncoding());
            }
            return stream;
        }

        /** The scripts change the length of a page, so a page is sent without one. */
        @Override
        public void setContentLength(int length) {
            // The check uses the current content type, so a length set before the content type is
            // passed on unchanged.
            if (!isPage()) {
                super.setContentLength(length);
            }
        }

        @Override
        public void setContentLengthLong(long length) {
            if (!isPage()) {
                super.setContentLengthLong(length);
            }
        }

        @Override
        public void flushBuffer() throws IOException {
            // Flushes only what already left the parsers; text they hold back waits for finish.
            if (writer != null) {
                writer.flush();
            }
            if (stream != null) {
                stream.flush();
            }
            super.flushBuffer();
        }

        public void finish() throws IOException {
            if (writer != null) {
                // The print writer is flushed into its delegate first, then the delegate empties
                // its parser and flushes the target.
                writer.flush();
                writerDelegate.finish();
            }
            if (stream != null) {
                stream.finish();
            }
        }
    }
}
