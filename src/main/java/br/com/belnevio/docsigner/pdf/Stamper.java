/*
 * Signs a PDF in two passes through a temporary file in the output's directory. The first pass
 * opens the input in append mode and, when a visible signature is wanted and fewer than three
 * signatures exist, adds one signature field to every page. For the first signer only, it also
 * draws a QR code and a message under each page's content. The second pass reads the temporary
 * file, signs it with the given key and certificate chain, and fills that same field, found by its
 * name, with the signer's text. The prepared flag lets the second pass run only after the first
 * has fully written the temporary file, which is always deleted at the end.
 */
package br.com.belnevio.docsigner.pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.tinylog.Logger;

public class Stamper {

    private final String providerName;
    private final String input;

    /**
     * Only stores the provider name and input path; the PDF is first read inside sign.
     */
    public Stamper(String providerName, String input) throws IOException {
        this.providerName = providerName;
        this.input = input;
        Logger.info("Lendo pdf...");
    }

    public void sign(
            
            String output,
            
            PrivateKey privateKey,
            Certificate[] certificates,
            
            String name,
            String document,
            boolean drawSignature,
            String signatureMessage,
            String signatureUrl
            
    ) throws DocumentException, IOException {
        Logger.info("Abrindo arquivo de saída...");
        FileOutputStream fout = null;
        String tempFile = null;
        boolean prepared = false;
        // The same name is used when the field is created in the first pass and when it is looked
        // up by setVisibleSignature in the second, which is how the two passes connect.
        String fieldName = "signature-" + new Date().getTime();
        // The 6 pt font is shared by the message under the page content and the layer-2 signature
        // text.
        BaseFont baseFont = BaseFont.createFont();
        Font font = new Font(baseFont, 6f);
        
        // Primeiro grava um arquivo temporario com o campo de assinatura, depois assina a partir dele
        try {
            File temp = new File(output);
            String path = temp.getParent();
            
            tempFile = path + "/temp-signature-" + new Date().getTime() + ".pdf";
            
            fout = new FileOutputStream(tempFile);
            
            Logger.info("Gerando campo de assinatura...");
            PdfReader reader = new PdfReader(input);
            // Existing signatures decide both whether a field is drawn and how high it sits.
            int signatureCount = reader.getAcroFields().getSignatureNames().size();
            // Append mode keeps earlier signatures valid, and '\0' keeps the input's PDF version.
            PdfStamper stamp = new PdfStamper(reader, fout, '\0', true);
            
            if(drawSignature && signatureCount < 3) {
                float x = 45;
                float y = 44;
                
                if(signatureCount > 0) { // Para cada assinatura, subir 12 pontos na altura
                    // Each earlier signature raises the field by 12 points: with two, y = 44 + 24
                    // = 68 and h = 24.
                    y = y + (12 * signatureCount);
                }
                
                // The width is taken from page 1 only and used on every page.
                float w = reader.getPageSize(1).getWidth() - 10;
                float h = y - 44;
                int n = reader.getNumberOfPages();
                
                // One field object is attached to every page below, so its widget sits at the same
                // spot on each page.
                PdfFormField field = PdfFormField.createSignature(stamp.getWriter());
                field.setFlags(PdfAnnotation.FLAGS_PRINT);
                field.setFieldName(fieldName);
                field.setWidget(new Rectangle(x, y, w, h), PdfAnnotation.HIGHLIGHT_NONE);
                
                Image qrImage = null;
                if(signatureUrl != null && !signatureUrl.isEmpty()) {
                    BarcodeQRCode qrCode = new BarcodeQRCode(signatureUrl, 1, 1, null);
                    qrImage = qrCode.getImage();
                }
                
                // Only the first signer gets the QR code and message, so later signatures don't
                // draw them again.
                boolean showQrcode = (signatureCount == 0 && qrImage != null);
                boolean showMessage = (signatureCount == 0 && (signatureMessage != null && !signatureMessage.isEmpty()));
                
                for(int p = 1; p <= n; p++) {
                    if(showQrcode || showMessage) {
                        PdfContentByte underContent = stamp.getUnderContent(p);
                    
                        if(showQrcode) {
                            // The matrix draws the image at its natural size with its lower-left
                            // corner at (9, 19).
                            underContent.addImage(qrImage, qrImage.getWidth(), 0f, 0f, qrImage.getHeight(), 9f, 19f);
                        }

                        if(showMessage) {
                            ColumnText.showTextAligned(underContent, Element.ALIGN_LEFT, new Phrase(signatureMessage, font), 13f, 15f, 0);
                        }
                    }
                    stamp.addAnnotation(field, p);
                }
            }

            // Closing writes the temporary file; prepared is set afterwards so that a failure here
            // skips the signing pass.
            stamp.close();
            prepared = true;

            
            
        } finally {
            Logger.info("Gerando assinatura...");
            if (fout != null) {
                // The first stream must be closed before the temporary file is read back.
                fout.close();
            }
            try {
                // A failed first pass leaves a broken temp file, so the output is not touched.
                if (prepared) {
                    fout = new FileOutputStream(output);
                
                    Logger.info("Assinando arquivo...");
                    Logger.info("Chave usada: {}", privateKey.getAlgorithm());

                    PdfReader reader = new PdfReader(tempFile);
                    PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, true);
                    // Only signed fields are counted, so the unsigned field added above is left
                    // out. The count therefore matches the first pass, and the check below agrees
                    // with the one that created the field.
                    int signatureCount = reader.getAcroFields().getSignatureNames().size();

                    PdfSignatureAppearance sap = stp.getSignatureAppearance();
                    sap.setAcro6Layers(true);
                    // Must match the name Signer registers, which is "SunPKCS11-" plus the
                    // provider name.
                    sap.setProvider("SunPKCS11-" + providerName);
                    sap.setCrypto(privateKey, certificates, null, PdfSignatureAppearance.SELF_SIGNED);

                    if (drawSignature && signatureCount < 3) {
                        Logger.info("Desenhando a assinatura visível...");
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        String date = sdf.format(new Date());
                        String message = String.format("Assinado digitalmente por %s: %s - Hora do servidor: %s", name, document, date);

                        // Binds the appearance to the existing field by name instead of defining a
                        // new rectangle.
                        sap.setVisibleSignature(fieldName);
                        sap.setLayer2Font(font);
                        sap.setLayer2Text(message.trim());
                    }

                    stp.close();
                }
            } finally {
                Logger.info("Fechando arquivo...");
                if (fout != null) {
                    fout.close();
                }

                File f = new File(tempFile);
                // Runs even when signing fails, and the result of delete is ignored.
                f.delete();
            }
        }
    }
}
