// Stand-in for the Star printer SDK (StarIOSDK): the Star raster mode commands that open and
// close a document.
package com.StarMicronics.StarIOSDK;

import java.io.ByteArrayOutputStream;

public class RasterDocument {

    public enum RasSpeed { Full, Medium, Low }

    public enum RasPageEndMode { None, FeedToCutter, FeedToTearbar, FullCut, FeedAndFullCut, PartialCut, FeedAndPartialCut, Eject, FeedAndEject }

    public enum RasTopMargin { Default, Small, Standard }

    static final byte ESC = 0x1b;

    final RasSpeed _speed;
    final RasPageEndMode _pageEnd;
    final RasPageEndMode _documentEnd;
    final RasTopMargin _topMargin;
    final int _pageLength;
    final int _leftMargin;
    final int _rightMargin;

    public RasterDocument(RasSpeed speed, RasPageEndMode pageEnd, RasPageEndMode documentEnd, RasTopMargin topMargin,
            int pageLength, int leftMargin, int rightMargin) {
        _speed = speed;
        _pageEnd = pageEnd;
        _documentEnd = documentEnd;
        _topMargin = topMargin;
        _pageLength = pageLength;
        _leftMargin = leftMargin;
        _rightMargin = rightMargin;
    }

    static void command(ByteArrayOutputStream data, String command) {
        data.write(ESC);
        data.write('*');
        data.write('r');
        byte[] bytes = command.getBytes();
        data.write(bytes, 0, bytes.length);
        data.write(0);
    }

    /**
     * Enter raster mode, then quality, page length, margins, top margin and page-end settings.
     */
    public byte[] BeginDocumentCommandData() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(ESC);
        data.write('*');
        data.write('r');
        data.write('A');
        command(data, "Q" + _speed.ordinal());
        command(data, "P" + _pageLength);
        command(data, "ml" + _leftMargin);
        command(data, "mr" + _rightMargin);
        command(data, "T" + _topMargin.ordinal());
        command(data, "F" + _pageEnd.ordinal());
        command(data, "E" + _documentEnd.ordinal());
        return data.toByteArray();
    }

    /**
     * End the page, then leave raster mode.
     */
    public byte[] EndDocumentCommandData() {
        return new byte[] { ESC, '*', 'r', 'e', 'o', 'f', 0, ESC, '*', 'r', 'B' };
    }
}
