// Stand-in for the Ayla SDK's mail template (the cloud's mails use its subject).
package com.aylanetworks.aylasdk;

public class AylaEmailTemplate {
    private String emailTemplateId, emailSubject, emailBodyHtml;

    public String getEmailTemplateId() { return emailTemplateId; }

    public void setEmailTemplateId(String id) { emailTemplateId = id; }

    public String getEmailSubject() { return emailSubject; }

    public void setEmailSubject(String subject) { emailSubject = subject; }

    public String getEmailBodyHtml() { return emailBodyHtml; }

    public void setEmailBodyHtml(String html) { emailBodyHtml = html; }
}
