/*
 * Holds a recipient, subject and body and turns them into a mailto URI, which toIntent wraps in an
 * ACTION_VIEW intent. The MailTo constructor copies the fields of a parsed mailto link and sets no
 * display name.
 */
package com.welrinix.ifterminal;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import java.net.URLEncoder;

public final class EmailMessage {

    String _to;
    String _subject;
    String _body;

    public EmailMessage() {

    }

    public EmailMessage(MailTo mailTo) {
        this.setTo(mailTo.getTo(), null);
        this.setSubject(mailTo.getSubject());
        this.setBody(mailTo.getBody());
    }

    public void setTo(String toAddress, String displayName) {
        if (null != displayName) {
            // With a display name, the recipient is stored as the quoted name followed by the
            // address in angle brackets; without one, the bare address is stored.
            _to = String.format("\"%s\" <%s>", displayName, toAddress);
        } else {
            _to = toAddress;
        }

    }

    public String getTo() {
        return this._to;
    }

    public void setSubject(String subject) {
        this._subject = subject;
    }

    public String getSubject() {
        return this._subject;
    }

    public void setBody(String body) {
        this._body = body;
    }

    public String getBody() {
        return this._body;
    }

    public Intent toIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(this.toString()));
    }

    @Override
    public String toString() {
        FormData formData = new FormData();
        // Asks FormData to encode spaces as %20 in the subject and body, matching the recipient
        // encoding below.
        formData.setUsePercent20(true);

        if (null != _subject) {
            formData.addPair("subject", _subject);
        }

        if (null != _body) {
            formData.addPair("body", _body);
        }

        String queryString = formData.toString();

        StringBuilder url = new StringBuilder();
        url.append("mailto:");
        // URLEncoder turns spaces into '+', and replacing each '+' gives %20. A literal plus is
        // already encoded as %2B and is unaffected. Example: a display name Support Desk becomes
        // Support%20Desk.
        url.append(URLEncoder.encode(_to).replaceAll("[+]", "%20"));

        // The query part is appended only when FormData returns one.
        if (null != queryString) {
            url.append("?");
            url.append(queryString);
        }

        return url.toString();
    }
}
