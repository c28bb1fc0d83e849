/*
 * Decides whether a ticket is genuine. It parses the ticket's PEM certificate, checks that
 * certificate against an embedded root certificate, and verifies SHA1withRSA hex signatures over
 * the ticket's signed meta and template text. It also compares the stored meta and template with
 * the expected ones passed in. The checks run in a fixed order (meta signature, meta equality,
 * template signature, template equality) and stop at the first failure, which is reported through
 * TicketFailureReporter using the shared context before false is returned.
 */
package de.rendavia.mticket.util;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.common.TicketFailureReporter;
import de.rendavia.mticket.exception.WrappedException;
import de.rendavia.mticket.model.KeyValuePair;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketTemplate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class to verify the signature of a ticket.
 */
public final class SignatureVerifier
{
    /**
     * Used both to turn PEM text into bytes and to encode the signed text. The signer must have
     * used the same byte encoding, or every signature check fails.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Used only for sending failure reports: by reportVerificationFailure and by the
     * expired-certificate branch of checkSubCertificate.
     */
    private Context context;

    /**
     * Constructor.
     *
     * @param context
     *            context to report failures to.
     */
    public SignatureVerifier(final Context context)
    {
        this.context = context;
    }

    /**
     * Verify the complete ticket.
     *
     * @param ticket
     *            The ticket to be verified, all data in here
     * @param ticketMeta
     *            The ticketMeta to be compared with the ticketMeta in the ticket
     * @param template
     *            the template to be compared with the template in the ticket
     *
     * @return true if ticket has not been tampered.
     */
    public boolean verifyTicket(final Ticket ticket, final BaseTicketMeta ticketMeta, final TicketTemplate template)
    {
        // A null or unparsable certificate yields null here without a check. The null reaches
        // checkSubCertificate, which throws, so the first signature check returns false and the
        // ticket is rejected at the meta step.
        final X509Certificate certificate = parseCertificate(ticket.getCertificate());

        // First verify that signature is correct.
        if (!verifySignature(ticket.getSignedMetaContent(), ticket.getMetaSignature(), certificate))
        {
            // The report carries the certificate, which may be null, together with the signed meta
            // text and its hex signature.
            reportVerificationFailure(ticket.getUid(), certificate, ticket.getSignedMetaContent(), ticket.getMetaSignature());
            return false;
        }

        // Compare the meta stored in the ticket with the given meta.
        if (!ticket.getTicketMeta().equals(ticketMeta))
        {
            // This failure is reported with the same meta content and signature as a signature
            // failure, even though it was the comparison that failed.
            reportVerificationFailure(ticket.getUid(), certificate, ticket.getSignedMetaContent(), ticket.getMetaSignature());
            return false;
        }

        // This call uses the same certificate, and checkSubCertificate runs again. The root
        // certificate is therefore parsed and the validity checked once per verifySignature call.
        if (!verifySignature(ticket.getSignedTemplateContent(), ticket.getTemplateSignature(), certificate))
        {
            reportVerificationFailure(ticket.getUid(), certificate, ticket.getSignedTemplateContent(), ticket.getTemplateSignature());
            return false;
        }

        // Compare the template stored in the ticket with the given template.
        if (!ticket.getTemplate().equals(template))
        {
            reportVerificationFailure(ticket.getUid(), certificate, ticket.getSignedTemplateContent(), ticket.getTemplateSignature());
            return false;
        }

        // Reached only when both signatures verify and both comparisons hold.
        return true;
    }

    /**
     * Never throws for the handled cases: each caught exception is logged and turned into false. A
     * null signatureString surfaces as the caught NullPointerException.
     */
    private boolean verifySignature(String textToCheck, String signatureString, final X509Certificate certificate)
    {
        try
        {
            // A missing text is verified as an empty one.
            if (textToCheck == null)
            {
                // A null text is verified as zero bytes, so it passes only with a signature made
                // over empty input.
                textToCheck = "";
            }
            // The certificate chain is checked before any signature work. Any problem with the
            // sub-certificate arrives as a WrappedException and ends in false below.
            checkSubCertificate(certificate);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(certificate.getPublicKey());
            signature.update(textToCheck.getBytes(UTF8));

            // Decode the hex encoded signature.
            int len = signatureString.length();
            // Two hex characters make one byte, so "1aff" (length 4) gives a 2-byte array.
            byte[] signatureBytes = new byte[len / 2];
            for (int i = 0; i < len; i += 2)
            {
                // The high nibble is shifted left by 4 and the low nibble added. For "1a": (1 <<
                // 4) + 10 = 26 = 0x1a. For "ff": 240 + 15 = 255, which the cast stores as byte -1.
                signatureBytes[i / 2] = (byte) ((Character.digit(signatureString.charAt(i), 16) << 4) + Character.digit(
                        signatureString.charAt(i + 1), 16));
            }
            // A mismatch returns false. A malformed signature may instead throw
            // SignatureException, which is caught below.
            return signature.verify(signatureBytes);
        }
        catch (SignatureException e)
        {
            // signature is invalid
            LogCat.e("SignatureVerifier", "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());

        }
        catch (NoSuchAlgorithmException e)
        {
            LogCat.e("SignatureVerifier", "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());

        }
        catch (InvalidKeyException e)
        {
            LogCat.e("SignatureVerifier", "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        catch (WrappedException e)
        {
            LogCat.e("SignatureVerifier", "verifySignatur " + WrappedException.class.getSimpleName() + ": " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            LogCat.e("SignatureVerifier", "verifySignatur " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // Reached only after one of the catch blocks has logged its exception.
        return false;
    }

    /**
     * Returns null for null input or for text the X.509 factory rejects. The stream is closed in
     * finally whether or not parsing succeeded.
     */
    private static X509Certificate parseCertificate(final String subCertificateRaw)
    {
        X509Certificate result = null;
        if (subCertificateRaw == null)
        {
            return null;
        }
        InputStream certStream = null;
        try
        {
            certStream = new ByteArrayInputStream(subCertificateRaw.getBytes(UTF8));
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // CertificateFactory.generateCertificate reads one certificate, so when the text holds
            // several PEM blocks only the first is returned.
            result = (X509Certificate) certFactory.generateCertificate(certStream);
        }
        catch (CertificateException e1)
        {
            LogCat.stackTrace("SignatureVerifier", e1);
        }
        finally
        {
            if (certStream != null)
            {
                try
                {
                    certStream.close();
                }
                catch (IOException e)
                {
                    LogCat.e("SignatureVerifier" ,e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Either returns true or throws WrappedException; it never returns false. Every checked
     * failure is logged and then wrapped, so callers must catch WrappedException.
     */
    private boolean checkSubCertificate(final X509Certificate subCert) throws WrappedException
    {
        try
        {
            if (subCert == null)
            {
                throw new WrappedException("Sub-Certificate is null");
            }

            // The embedded PEM text is parsed again on every call. Because only the first block is
            // returned, that block's public key is the one used for the check below.
            final X509Certificate rootCert = parseCertificate("-----BEGIN CERTIFICATE-----\nMIIGTjCCBDagAwIBAgICEAAwDQYJKoZIhvcNAQELBQAwgboxCzAJBgNVBAYTAkRFMRAwDgYDVQQIDAdIYW1idXJnMRAwDgYDVQQHDAdIYW1idXJnMRkwFwYDVQQKDBBFT1MgVXB0cmFkZSBHbWJIMSAwHgYDVQQLDBdIb3N0aW5nIC8gSVQgRGVwYXJ0bWVudDEjMCEGA1UEAwwaUm9vdCBDQSAtIEVPUyBVcHRyYWRlIEdtYkgxJTAjBgkqhkiG9w0BCQEWFnN1cHBvcnRAZW9zLXVwdHJhZGUuZGUwHhcNMTUxMDE5MDkwNTI3WhcNMjUxMDE2MDkwNTI3WjCBsDELMAkGA1UEBhMCREUxEDAOBgNVBAgMB0hhbWJ1cmcxGTAXBgNVBAoMEEVPUyBVcHRyYWRlIEdtYkgxIDAeBgNVBAsMF0hvc3RpbmcgLyBJVCBEZXBhcnRtZW50MSswKQYDVQQDDCJJbnRlcm1lZGlhdGUgQ0EgLSBFT1MgVXB0cmFkZSBHbWJIMSUwIwYJKoZIhvcNAQkBFhZzdXBwb3J0QGVvcy11cHRyYWRlLmRlMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwjLVEIPe4TDqwwfyUwImaTkLnHls1rWEZQmn05HZ5VjQ+r273NZXP5ayKws9RPC1YHlbTRPlHOxw7zK/mJixttjtRLDfuEq6J+Tnmaj4QJQfouGglwqTnJaNpbeQ28Rgqt3zNeyb7coNk6p+BB1JIG1Gs3T/mtjlD0y0/D2tsabc90zs+HJTzfspawXLAl8TtzovPhGuyxKKL69lzvayuKZNQOlFGzl+VmSbf821epWmFhshpqAgMWDNAZ4dsIgjN2nyhy4rpqVw8vowLx1OQMiSIBUyxXJA+QLD019lZKfK+UFS1O6Fv4BXB+9RZ9NeiMu4y3QXNrAoNIje9AeT206FglhrOf7VoXEjnuAgV7fKHc7/J/sK7P30+E1wdFcWeC4HXsyrKP09twMkyYDmGpWvsyVJxHn0wRszrUVhEYjsMbiV2FEMrfPjuPwkEi7Zv0u14dGVSnGo+y3FzWmuVIdTrgg7eKvAAVL/MQGqxxoLb7ZKoe0WJKHZ+bO1jjy1/6BEsVyPnq/xHnJ6OKvyJkvM5W25NUhGlu20k8l6bEtoECl+w/M0TVTk9HZN4VY8N3Y1CtLl26i8BYJuYtLLfb73AmtfqONDmktUSLrsXDMqHjPvrjrY8rDWBGUBJZoD5N9MEyeL7uXk2ArRHm8MU1cDisNKlaL9hQoJPFgEwn8CAwEAAaNmMGQwHQYDVR0OBBYEFPLOe0kTVIrFzk7cF6yW7qxxKEdLMB8GA1UdIwQYMBaAFJceOIJZlUY6Y14BfXWwaIY1Z00IMBIGA1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgGGMA0GCSqGSIb3DQEBCwUAA4ICAQA61YV4pYwZFYx5fmL2Qujzb/R0UAPQIVBR3fCR+e1i1lmv3coUGVi3dvcU8Cnmd6TLGQOBJGitp15jlpt948CJFQq6G0BYEny1JLmiB2ULfJbt8mt4psuVWblkS1IABGgaNU0H/3wKU8NaFN+9vn6LYi0hfymT+Pdh1yVzhD7CeXrDUcplUdcxAR2pDRht1hJfxaWynLSjsdwoZyLayaVCkRhx/rJqi2LJeZbEVC2IzK2FWMzu9p6wUag3jHUAMajpgadVe8fPABcHh0JcNKguZmlIMst2lTxM5qkNKmJgznYMppfq11dtQwQlL+OSyIIJj50vryc5hx3HMeof3IZVjxjQp+5oJeSyI6WZ5DHAz2zdM0frdEYY6SG/rkQWRPJ4n9xbRAjkNuplsD09/TOpJs3JZbNZ8V7hiRqV6DvtQQ7mr7nIORv2M5+qSfwe0rKUu6iAnrdezQyFHC/d6bLHEG0BCXtSI8onoVgccBqd0aGQRiGlHD7cC3Fe/iEbqGCXqCNCMXWLXztRZ5ux9QmMGlce6eAz1MV0sx2PFKwuMoZd57DIaxYdoy6+L4Cxe5Ozv/POro63QMxShtsG6UvJS25QXb08TWqGwSGpG78Yp7JEEVJjEXEeNPRpl0R0sV8q2F32Ux4h7h1JVbHRJ1cBcG1Azvr1hxVi5J4hhzzsbw==\n-----END CERTIFICATE-----\n-----BEGIN CERTIFICATE-----\nMIIGXDCCBESgAwIBAgIJAP0shAXmDEcVMA0GCSqGSIb3DQEBCwUAMIG6MQswCQYDVQQGEwJERTEQMA4GA1UECAwHSGFtYnVyZzEQMA4GA1UEBwwHSGFtYnVyZzEZMBcGA1UECgwQRU9TIFVwdHJhZGUgR21iSDEgMB4GA1UECwwXSG9zdGluZyAvIElUIERlcGFydG1lbnQxIzAhBgNVBAMMGlJvb3QgQ0EgLSBFT1MgVXB0cmFkZSBHbWJIMSUwIwYJKoZIhvcNAQkBFhZzdXBwb3J0QGVvcy11cHRyYWRlLmRlMB4XDTE1MTAxOTA5MDAxMFoXDTM1MTAxNDA5MDAxMFowgboxCzAJBgNVBAYTAkRFMRAwDgYDVQQIDAdIYW1idXJnMRAwDgYDVQQHDAdIYW1idXJnMRkwFwYDVQQKDBBFT1MgVXB0cmFkZSBHbWJIMSAwHgYDVQQLDBdIb3N0aW5nIC8gSVQgRGVwYXJ0bWVudDEjMCEGA1UEAwwaUm9vdCBDQSAtIEVPUyBVcHRyYWRlIEdtYkgxJTAjBgkqhkiG9w0BCQEWFnN1cHBvcnRAZW9zLXVwdHJhZGUuZGUwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDDtvRwBWeZxypzQ/sN1yquTfqWKQRGYOT0z+ytqQlu+vDzH2FPc05aYKVNOlrLZPTiqdmvhE0sekgDNmnafFicW0Ilynh3jumKVkFC6RedCD7jaiwTCSy5oCEeY6upl+JT3u1VJ+ZFU56MtKIQ0xyPOKzsDzoyhDpGcCov1DnPKjr6cC4E7QUay3R2V4uCNcbU0hddgIJQPfHltZ0K0mOMy0WAy0DJhCafnbG09HJaOPq75sIwCHm3P1ZucilnQeIoiiefRzyH3CpyRcYD2oWOKPaGKfs0uJ1Viu3YNs+8Bk3OooPsNfh4bV20POg9JepHLqjLbqSRI8eW7QQ9dlrA+uBJQLO+t5OFShD1NT+x9U9Bc4PcESXRkFVg0QCfmZ/ccbqUKIbFdS0XriAWqCikzZ458f1YCp17RLfFsNlTiw/hV0QIOKttrY8++YZiE1eDCRo/D9hVSMrN+ozbTvugpTJk2cJNf+hMqvHxBxoImr8DVMFtPoMeBGCLOW0c7evVT9a16zM10zuK/KO/X6HfKtBsQLdaPKfNVO6WzZGTxxZFSwvVou837oP++leOoYt5L5ZuNrIN4A5qTQvzMoxakdaNnWkpY/LZOUyniKhENpDB+COBIo44wLkocUmNh/XkoBArbE6JD0JRBbQO0Q0rq4YflwUNlKbiO/Xo84I/EQIDAQABo2MwYTAdBgNVHQ4EFgQUlx44glmVRjpjXgF9dbBohjVnTQgwHwYDVR0jBBgwFoAUlx44glmVRjpjXgF9dbBohjVnTQgwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwDQYJKoZIhvcNAQELBQADggIBAGNFCviMmlMKAKvNXvv6EisKMUV0qyfFRrnHCM+0i5MftbekWlecmzOqfPhPORwtnSLnOYhhxDMNEqsDe+iUbbuttDv/pMJc+TtoNETlOniuLBbZ+6t0neK1mJAgIooXSfzx1nvBmAK0K8bQ7aPwkUrsF/E4hK75sVliPsB8WVE04VgzPTyzLtbkDEWZvfUUqV1xUb7Q+Br8qRJFxiF143JnxXgOnPUDRAOW909kOerY4DPsjIntQLVMCTk2n/L5mWgsWQghrt3XaK4tV6rRMtrgBh14J3z2rnCKa5Ec4173UgzJluuhLO1SSmc72Q8vAcNroB4pTJve8YgLnxjs9A1skpZ635MsBNilBjBcCDJrjksOu/K42OzWTn0bb4Czu9NJXhY1stJUiM1dTUFimN2S6H/9PGeG9X00rnu1qqb1lTPsKon4hGUn4uQhiH38b7TyVfKaC5xcViGXJcIYXzB/f23UT2U9oO6ZVwmoNqcC5QDGvW+JD7XHz9PtdsmNbeb/92Smccewp4YbE5r7lLjRcVWKDvJKBGL58grCdLWdAGApb6I5420smGZIfDlIi1Jbsz2wyPKCu6nM2G+sLjGn03iGZaY/Ly7RujY3cEVR+yRy3FH2vfLLXxmriNAZva+RBZM6mA2q6MoW9c+1h07WB3ck/Ppo8tDzojUvqLJF\n-----END CERTIFICATE-----");
            if (rootCert == null)
            {
                throw new WrappedException("Root-Certificate is null");
            }

            // Throws SignatureException when the sub-certificate's signature does not match the
            // root's public key.
            subCert.verify(rootCert.getPublicKey());
            // Validity is checked at the instant given by ServerTime.getServerTimeMillis, not at
            // new Date().
            subCert.checkValidity(new Date(ServerTime.getServerTimeMillis()));
            return true;
        }
        catch (CertificateExpiredException e)
        {
            // This is the only branch that sends its own report. An expired certificate therefore
            // produces this report and then, through verifyTicket, a signature failure report as
            // well.
            LogCat.e("SignatureVerifier", "checkSubCertificate " + CertificateExpiredException.class.getSimpleName() + ":" + e.getMessage());
            final LogRecord logRecord = new LogRecord();
            // Locale.US keeps the formatted expiry date independent of the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            logRecord.setMessageCode("ticket_certificate_expired");
            logRecord.setMessage("Zertifikat ist abgelaufen");
            // The subject's X.500 name identifies the expired certificate in the report.
            logRecord.addParam(new KeyValuePair("certificate_identifier", subCert.getSubjectX500Principal().getName()));
            logRecord.addParam(new KeyValuePair("expired_date", sdf.format(subCert.getNotAfter())));
            logRecord.addDeviceParams();
            TicketFailureReporter.sendReport(context, logRecord);
            throw new WrappedException("Sub-Certificate is expired", e);
        }
        catch (CertificateNotYetValidException e)
        {
            LogCat.e("SignatureVerifier", "checkSubCertificate " + CertificateNotYetValidException.class.getSimpleName() + ":" + e.getMessage());
            // A not-yet-valid certificate is only logged and wrapped; no report is sent.
            throw new WrappedException("Sub-Certificate is not yet valid", e);
        }
        catch (InvalidKeyException e)
        {
            LogCat.e("SignatureVerifier", "checkSubCertificate " + InvalidKeyException.class.getSimpleName() + ":" + e.getMessage());
            throw new WrappedException(e);
        }
        catch (CertificateException e)
        {
            // Reached only for other CertificateException subtypes. Java requires the narrower
            // expired and not-yet-valid catches to come before this broader one.
            LogCat.e("SignatureVerifier", "checkSubCertificate " + CertificateException.class.getSimpleName() + ":" + e.getMessage());
            throw new WrappedException(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            LogCat.e("SignatureVerifier", "checkSubCertificate " + NoSuchAlgorithmException.class.getSimpleName() + ":" + e.getMessage());
            throw new WrappedException(e);
        }
        catch (NoSuchProviderException e)
        {
            LogCat.e("SignatureVerifier", "checkSubCertificate " + NoSuchProviderException.class.getSimpleName() + ":" + e.getMessage());
            throw new WrappedException(e);
        }
        catch (SignatureException e)
        {
            LogCat.e("SignatureVerifier", "checkSubCertificate " + SignatureException.class.getSimpleName() + ":" + e.getMessage());
            // The sub-certificate was not signed by the key of the first embedded root
            // certificate.
            throw new WrappedException("Sub-Certificate could not be verified against Root-Certificate", e);
        }
    }

    private void reportVerificationFailure(final String uid, final X509Certificate certificate, final String signedContent, final String signature)
    {
        // The record is built from the ticket uid, the certificate, and the content and signature
        // that failed, then sent with the shared context.
        final LogRecord logRecord = TicketFailureReporter.createSignatureFailure(uid, certificate, signedContent, signature);
        TicketFailureReporter.sendReport(context, logRecord);
    }

}
