/*
 * Renders PDF pages to bitmaps with Pdfium and fills eForm templates with PDFBox. The Pdfium path
 * covers page counts, first-page JPEG thumbnails, page images at least as wide as the screen, and
 * a Picasso instance that serves page images. buildPDF loads the template PDF, pairs each JSON
 * page with the PDF page at the same index, and sends each control to a drawer by its type. Every
 * drawer scales the control's bounds from the JSON page size to the PDF media box and flips y,
 * since PDF measures from the bottom. Image attachments can then be added as extra pages sized
 * like the first page.
 */
package com.melvovex.trexa.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.WindowManager;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.melvovex.trexa.R;
import com.melvovex.trexa.database.repo.AttachmentRepo;
import com.melvovex.trexa.database.tables.Attachment;
import com.melvovex.trexa.database.tables.AttachmentType;
import com.melvovex.trexa.database.tables.Document;
import com.melvovex.trexa.database.tables.TrexaUser;
import com.melvovex.trexa.eFormApp.entity.ControlType;
import com.melvovex.trexa.eFormApp.entity.JsonBounds;
import com.melvovex.trexa.eFormApp.entity.JsonControl;
import com.melvovex.trexa.eFormApp.entity.JsonPage;
import com.melvovex.trexa.eFormApp.entity.JsonSize;
import com.melvovex.trexa.eFormApp.entity.JsonStyle;
import com.melvovex.trexa.eFormApp.entity.JsonTemplate;
import com.melvovex.trexa.utils.AppLogger;
import com.melvovex.trexa.utils.Utils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.harmony.awt.AWTColor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PDFUtils {
    /**
     * Supplies the Pdfium cores, drawable resources, display size, attachment repository and
     * preferences used below.
     */
    private Context context;
    private static final int totalImagePerPage=3;
    /**
     * Resolves each document's attachment directory, where image controls and attachment pages
     * look up their files.
     */
    private TrexaFileUtils fileUtils;


    public PDFUtils(Context context) {
        this.context = context;
        fileUtils=new TrexaFileUtils(context);
    }

    /**
     * Opens the file in read-write mode, so a read-only file fails here with an IOException. The
     * descriptor is closed again, also when the file cannot be read as a PDF.
     */
    public static int getPDFCount(Context context,File filePath)throws IOException{
        // Each call builds its own PdfiumCore, so no Pdfium state is shared between calls or
        // threads here.
        PdfiumCore core=new PdfiumCore(context);
        ParcelFileDescriptor pd = ParcelFileDescriptor.open(filePath, ParcelFileDescriptor.MODE_READ_WRITE);
        PdfDocument pdfDocument;
        try { pdfDocument=core.newDocument(pd); } catch (Exception e) { pd.close(); throw e; }
        // The count is read before closeDocument releases the native document.
        int count = core.getPageCount(pdfDocument);
        core.closeDocument(pdfDocument);
        return count;
    }
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Display.getSize reports the app's usable area in pixels, which can be smaller than the
        // physical panel.
        display.getSize(size);
        return size;
    }

    public static Picasso getPDFPicasso(final Context context){
        // canHandleRequest accepts every request, so every URI loaded through this Picasso
        // instance is treated as a local PDF page.
        return new Picasso.Builder(context).addRequestHandler(new RequestHandler() {
            @Override
            public boolean canHandleRequest(Request data) {
                return true;
            }

            @Override
            public Result load(Request request, int networkPolicy) throws IOException {
                // The URI must carry a zero-based page index in its "page" query parameter; if it
                // is missing, Integer.valueOf fails with a NumberFormatException.
                String pageNo=request.uri.getQueryParameter("page");
                int pNo=Integer.valueOf(pageNo);
                // The encoded path is used as the file path, so any percent-escapes in it are not
                // decoded.
                String path=request.uri.getEncodedPath();
                File mFile=new File(path);
                PdfiumCore core=new PdfiumCore(context);
                ParcelFileDescriptor pd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_WRITE);
                PdfDocument pdfDocument=core.newDocument(pd);
                core.openPage(pdfDocument,pNo);
                int width = core.getPageWidthPoint(pdfDocument,pNo);
                int height = core.getPageHeightPoint(pdfDocument,pNo);
                // The page is rendered at one pixel per PDF point, so a 595 x 842 point page gives
                // a 595 x 842 bitmap.
                Bitmap mBitmap= Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
                core.renderPageBitmap(pdfDocument,mBitmap,pNo,0,0,width,height);
                core.closeDocument(pdfDocument);
                return new Result(mBitmap,Picasso.LoadedFrom.DISK);
            }
        }).build();
    }
    /**
     * Prepares text for showText: each tab becomes one space and each right single quotation mark
     * becomes an ASCII apostrophe. A null input is returned as null.
     */
    public static String getValidPDFText(String text){
        if(text!=null) {
            text = text.replaceAll("\t", " ");
            if (text.contains("\u2019"))
                text = text.replaceAll("\u2019", "'");
        }
        return text;
    }

    /**
     * Shrinks a size to fit a boundary while keeping its aspect ratio, and never enlarges it. For
     * 800x600 in 400x400, width drops to 400 and height to 400*600/800 = 300, which already fits.
     * For 300x900 in 400x400, only height is too big, so it becomes 400 and width 400*300/900 =
     * 133, truncated by integer division.
     */
    public static Dimension getScaledDimension(Dimension imgSize, Dimension boundary) {

        int original_width = imgSize.getWidth();
        int original_height = imgSize.getHeight();
        int bound_width = boundary.getWidth();
        int bound_height = boundary.getHeight();
        int new_width = original_width;
        int new_height = original_height;
        if (original_width > bound_width) {
            new_width = bound_width;
            new_height = (new_width * original_height) / original_width;
        }
        if (new_height > bound_height) {
            new_height = bound_height;
            new_width = (new_height * original_width) / original_height;
        }
        return new Dimension(new_width, new_height);
    }

    /**
     * Uses the screen size, so the page is rendered at least as wide as the display.
     */
    public Bitmap getImageFromPDF(File pdfFile, int pageNumber){
        Point point= getScreenSize(context);
        return getImageFromPDF(pdfFile,pageNumber,point.x,point.y);
    }
    /**
     * Renders only page 0 at its point size and writes it to outputFile as a quality-100 JPEG,
     * replacing any existing content.
     */
    public File createPDFThumb(File pdfFile,File outputFile)throws IOException{
        PdfiumCore core=new PdfiumCore(context);
        if (!pdfFile.exists()) {
            throw new FileNotFoundException("file:" + pdfFile.getAbsolutePath() + " not found");
        }
        ParcelFileDescriptor pd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_WRITE);
        PdfDocument pdfDocument=core.newDocument(pd);
        core.openPage(pdfDocument,0);
        int width=core.getPageWidthPoint(pdfDocument,0);
        int height=core.getPageHeightPoint(pdfDocument,0);
        Bitmap mBitmap= Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        core.renderPageBitmap(pdfDocument,mBitmap,0,0,0,width,height);
        core.closeDocument(pdfDocument);
        FileOutputStream fos= new FileOutputStream(outputFile);
        if (mBitmap != null) {
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        }
        fos.close();
        System.gc();
        return outputFile;
    }

    /**
     * Returns null when the file is missing or any IOException occurs, because
     * FileNotFoundException is caught as an IOException below.
     */
    public Bitmap getImageFromPDF(File pdfFile, int pageNo,int screenW,int screenH){
        PdfiumCore core=new PdfiumCore(context);
        try {
            if (!pdfFile.exists()) {
                throw new FileNotFoundException("file:" + pdfFile.getAbsolutePath() + " not found");
            }
            ParcelFileDescriptor pd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_WRITE);
            PdfDocument pdfDocument=core.newDocument(pd);

            core.openPage(pdfDocument,pageNo);
            int pdfW=core.getPageWidthPoint(pdfDocument,pageNo);
            int pdfH=core.getPageHeightPoint(pdfDocument,pageNo);
            AppLogger.infoLog("screen width:"+screenW+" screenH:"+screenH+" pdfW:"+pdfW+" pdfHeight:"+pdfH);

            int w=pdfW,h=pdfH;
            // Only upscales. A page wider than the screen keeps its point size, and a narrower one
            // is widened to the screen width with its height scaled to match. For example, screenW
            // 1080 and a 595 x 842 page give w = 1080 and h = 842*1080/595 = 1528.
            if(screenW>pdfW) {
                w=screenW;
                h=pdfH*screenW/pdfW; //scaled height
            }
            AppLogger.infoLog("Bitmap width:"+w+" height:"+h);
            Bitmap mBitmap= Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
            core.renderPageBitmap(pdfDocument,mBitmap,pageNo,0,0,w,h);
            core.closeDocument(pdfDocument);
            return mBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws the control values onto the template as loaded, optionally appends attachment pages,
     * and saves the result as pdfFile, which is not the file read.
     */
    public File buildPDF(File pdfFile,JsonTemplate json,Document document,boolean includeAttachment)throws Exception{

        // PDFBox needs its resource loader set up with an application context before any document
        // or font is used, so this runs on every build.
        PDFBoxResourceLoader.init(context.getApplicationContext());

        // The template path comes from the document's template. pdfFile is only written at the
        // end, so the template on disk is left unchanged.
        File templatePdfFile=new File(document.getTemplate().getTemplatePDFFile());
        if(!templatePdfFile.exists()) throw new Exception("Template file not found");

        List<JsonPage> pages=json.getPages();
        JsonStyle defaultStyle=json.getDefaultStyle();
        PDDocument doc = PDDocument.load(templatePdfFile);

        // JSON page i is drawn onto template page i, so the template needs at least as many pages
        // as the JSON has.
        for (int i=0; i < pages.size(); i++) {
            JsonPage page=pages.get(i);
            PDPage mPage=doc.getPage(i);
            // Appends to the page's existing template content without compression. resetContext
            // wraps the template's own content in save/restore, so its transforms and colours
            // don't move or tint the values drawn here. One stream serves all controls of a page
            // and is closed after them.
            PDPageContentStream contentStream=new PDPageContentStream(doc,mPage,true,false,true);
            for(JsonControl ctrl:page.getControls()) {
                PDRectangle pageSize=mPage.getMediaBox();

                // Controls of any type not matched by these branches are left undrawn.
                if(ctrl.getType()== ControlType.DF_CONTROL_TYPE_TEXT ||ctrl.getType()==ControlType.DF_CONTROL_TYPE_LINK
                       ||ctrl.getType()==ControlType.DF_CONTROL_TYPE_OPTION_LIST|| ctrl.getType()==ControlType.DF_CONTROL_TYPE_NUMBER){
                    addText(ctrl,contentStream,defaultStyle,page.getSize(),pageSize);
                }else if(ctrl.getType()==ControlType.DF_CONTROL_TYPE_DATETIME){
                    addDate(ctrl, contentStream, defaultStyle, page.getSize(), pageSize);
                }else if(ctrl.getType()== ControlType.DF_CONTROL_TYPE_CHECKBOX) {
                    drawCheckBox(doc,ctrl, contentStream, page.getSize(), pageSize);
                }else if(ctrl.getType()==ControlType.DF_CONTROL_RADIO_GROUP) {
                     drawRadioButton(doc,ctrl, contentStream, page.getSize(), pageSize);
                }else if(ctrl.getType()==ControlType.DF_CONTROL_TYPE_IMAGE||
                        ctrl.getType()==ControlType.DF_CONTROL_TYPE_SIGNATURE||
                        ctrl.getType()==ControlType.DF_CONTROL_TYPE_DRAWING){
                    drawImage(document,doc,ctrl,contentStream,page.getSize(),pageSize);
                }
            }
            contentStream.close();
        }
        if(includeAttachment) {
            // Attachment pages reuse the first template page's media box, whatever size later
            // pages have.
            PDPage firstPage=doc.getPage(0);
            addImagesToPages(document,doc,firstPage.getMediaBox());
        }

        //Save the document
        doc.save(pdfFile);
        // Closing releases the loaded template and embedded images; pdfFile already holds the
        // finished output.
        doc.close();
        System.gc();
        return pdfFile;
    }



   /**
    * Draws nothing when the field value fails Utils.validStr. Otherwise it uses the control's font
    * size when it is above zero, else the template default, and black unless the style gives a
    * colour.
    */
   private void addText(JsonControl ctrl, PDPageContentStream contentStream, JsonStyle defaultStyle, JsonSize pageSize, PDRectangle docPageSize) throws IOException {

        if(Utils.validStr(ctrl.getFieldValue())) {
            float fontSize = defaultStyle.getFontSize();
            if (ctrl.getStyle() != null && ctrl.getStyle().getFontSize() > 0)  //get control specific font size
                fontSize = ctrl.getStyle().getFontSize();

            AWTColor mColor = AWTColor.BLACK;
            if (ctrl.getStyle() != null && Utils.validStr(ctrl.getStyle().getColor())) {
                // Color.parseColor accepts forms such as #rrggbb and #aarrggbb and throws
                // IllegalArgumentException on anything else, which ends the whole build. Any alpha
                // is dropped when the AWTColor is made from the red, green and blue parts.
                int color = Color.parseColor(ctrl.getStyle().getColor().toLowerCase());
                AppLogger.infoLog("HEX:" + ctrl.getStyle().getColor().toLowerCase() + " R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                mColor = new AWTColor(Color.red(color), Color.green(color), Color.blue(color));
            }


            JsonBounds bounds = ctrl.getBounds();
            //building the PDF specific location
            float x = (docPageSize.getWidth() * bounds.getX()) / pageSize.getWidth();
            float y = (docPageSize.getHeight() * bounds.getY()) / pageSize.getHeight();
            float width = (docPageSize.getWidth() * bounds.getWidth()) / pageSize.getWidth();
            float height = (docPageSize.getHeight() * bounds.getHeight()) / pageSize.getHeight();


            int clipX = Math.round(x);
            // PDF y grows upward, so clipY is the box's bottom edge. With a page height of 792, y
            // = 100 and height = 20, clipY = 672. Despite their names, clipWidth is the right edge
            // (x + width) and clipHeight is the top edge (792 - 100 = 692).
            int clipY = Math.round((docPageSize.getHeight() - y - height));
            int clipWidth = Math.round(clipX + width);
            int clipHeight = Math.round(docPageSize.getHeight() - y);


            contentStream.setNonStrokingColor(mColor);
            // The clip confines text that overflows the control's box. The matching restore at the
            // end removes the clip again, so it doesn't cut off later controls on the page.
            contentStream.saveGraphicsState();
            contentStream.addRect(clipX, clipY, width, height);
            contentStream.clip();
            PDType1Font font = PDType1Font.HELVETICA;

            contentStream.beginText();
            // The font size is scaled by the ratio of PDF box height to JSON box height, then
            // reduced by 3. For example, 12 with a JSON height of 30 and a PDF height of 18 gives
            // 12*18/30 - 3 = 4.2.
            fontSize = ((fontSize * height) / bounds.getHeight()) - 3;

            contentStream.setFont(font, fontSize);   //set the font type and size
            if (ctrl.isMultiLine()) {
                // The first baseline starts 5 units in from the left edge and one font size below
                // the top edge. Each later line moves down by lineSpacing, and lines beyond the
                // box are hidden by the clip.
                contentStream.newLineAtOffset(clipX + 5, clipHeight - fontSize);

                String text = ctrl.getFieldValue();
                List<String> lineList = new ArrayList<String>();
                // Lines are split only on \n.
                if (text.contains("\n"))
                    lineList = new ArrayList<String>(Arrays.asList(text.split("\n")));
                else
                    lineList.add(text);


                float lineSpacing = fontSize * 1.5f;
                for (String item : lineList) {
                    item = getValidPDFText(item);
                    contentStream.showText(item);
                    contentStream.newLineAtOffset(0, -lineSpacing);
                }
            } else {
                // The baseline sits half the leftover height above the bottom edge. A 20-high box
                // with font size 10 puts it at clipY + 5.
                int clientY = clipY + Math.round((height - fontSize) / 2);
                if (ctrl.getValueTypeDef() != null && ctrl.getValueTypeDef().isBoxFieldInput()) {
                    int nChar = ctrl.getValueTypeDef().getNumberOfCharacters();
                    // String width is in thousandths of an em, hence the /1000 * fontSize below.
                    char[] arrString = new char[ctrl.getValueTypeDef().getNumberOfCharacters()];
                    Arrays.fill(arrString, 'W');
                    // spread the box width left over by nChar wide characters evenly as character spacing
                    float spacing = (width - font.getStringWidth(new String(arrString)) / 1000 * fontSize) / (nChar);
                    // Tc sets the character spacing for the rest of this text object. The final
                    // restoreGraphicsState resets it, so it doesn't carry over to later controls.
                    // For example, if the W run measures 120 in a 200-wide box with 10 characters,
                    // each glyph gets 8 extra units.
                    contentStream.appendRawCommands(spacing + " Tc\n");
                    contentStream.newLineAtOffset(clipX + 5, clientY);
                    contentStream.showText(getValidPDFText(ctrl.getFieldValue()));
                } else {
                    if (ctrl.getStyle() != null && Utils.validStr(ctrl.getStyle().getAlignment())
                            && ctrl.getStyle().getAlignment().equalsIgnoreCase("right")) {  // if right alignment is set
                        // Right-aligned text ends exactly on the right edge, with no inner
                        // padding. The width is measured with the font size truncated to an int,
                        // so a right edge of 300 and a 45.6 wide text start the text at 255.
                        contentStream.newLineAtOffset(clipWidth - (int) getTextWidth(font, (int) fontSize, getValidPDFText(ctrl.getFieldValue())), clientY);
                        contentStream.showText(getValidPDFText(ctrl.getFieldValue()));

                    } else {
                        contentStream.newLineAtOffset(clipX + 5, clientY);
                        contentStream.showText(getValidPDFText(ctrl.getFieldValue()));
                    }
                }

            }
            contentStream.endText();
            contentStream.restoreGraphicsState();

        }

    }

    /**
     * Glyph widths are in thousandths of the font size: a string measuring 2500 at size 12 is 30
     * units wide.
     */
    private float getTextWidth(PDType1Font font,int font_size,String text) throws IOException{
        return (font.getStringWidth(text) / 1000) * font_size;
    }
    /**
     * Reformats a date value with the control's format mask and then draws it like text. The
     * formatted string replaces the control's field value inside the caller's JsonTemplate.
     */
    private void addDate(JsonControl ctrl,PDPageContentStream stream,JsonStyle defaultStyle,JsonSize pageSize,PDRectangle docPageSize) throws IOException{

        if(ctrl.getFieldValue()!=null && ctrl.getFieldValue().length()>0){
            try { //parse date and then format based on the format mask
                Date fieldDate= DateUtils.parsePDFControlDate(ctrl.getFieldValue());
                SimpleDateFormat formatter=new SimpleDateFormat(ctrl.getDateTimeCtrlFormatMask());
                ctrl.setFieldValue(formatter.format(fieldDate));
                addText(ctrl,stream,defaultStyle,pageSize,docPageSize);
            }catch(Exception x){
                x.printStackTrace();
                ctrl.setFieldValue("Invalid date");
                addText(ctrl,stream,defaultStyle,pageSize,docPageSize);
            }
        }
    }
    private void drawCheckBox(PDDocument document,JsonControl ctrl,PDPageContentStream contentStream,JsonSize pageSize,PDRectangle docPageSize) throws IOException {
        if(Utils.validStr(ctrl.getFieldValue()) && ctrl.getFieldValue().equalsIgnoreCase("true")) { //draw the check mark only when the field value is true

            JsonBounds bounds = ctrl.getBounds();

            //building the PDF specific location
            float x = (docPageSize.getWidth() * bounds.getX()) / pageSize.getWidth();
            float y = (docPageSize.getHeight() * bounds.getY()) / pageSize.getHeight();
            float width = (docPageSize.getWidth() * bounds.getWidth()) / pageSize.getWidth();
            float height = (docPageSize.getHeight() * bounds.getHeight()) / pageSize.getHeight();

            int clipX = Math.round(x);
            int clipY = Math.round((docPageSize.getHeight() - y - height));


            // The check icon is decoded and embedded again for each checked box.
            PDImageXObject mPdImageObj=LosslessFactory.createFromImage(document,
                    BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_check));

            // The icon takes the box's height and its own aspect ratio for width. For a 48x48 icon
            // in a 12.5-high box, imgWidth is (int)12.5 = 12, and the scale call gives 12x12. It
            // is centred horizontally, with its bottom on the box's bottom edge.
            int imgWidth= (int)(mPdImageObj.getWidth() * height / mPdImageObj.getHeight());
            int imgHeight=(int)height;

            Dimension dimension=new Dimension(imgWidth,imgHeight);

            Dimension imgSize=new Dimension(mPdImageObj.getWidth(),mPdImageObj.getHeight());
            imgSize=getScaledDimension(imgSize,dimension);

            int locationX=(int)(clipX+(width-imgWidth)/2);

            contentStream.drawImage(mPdImageObj,locationX,clipY,imgSize.getWidth(),
                    imgSize.getHeight());

        }

    }
    private void drawRadioButton(PDDocument document,JsonControl input,PDPageContentStream contentStream,JsonSize pageSize,PDRectangle docPageSize) throws IOException {

        // The group's field value is compared, ignoring case, with each radio child's value, and
        // the first match is the one drawn. When nothing matches, nothing is drawn.
        if(Utils.validStr(input.getFieldValue())) {
            JsonControl selectedRadioCtrl=null;
            for (JsonControl child : input.getControls()) {
                if (child.getType() == ControlType.DF_CONTROL_RADIO && input.getFieldValue().equalsIgnoreCase(child.getValue())) {
                    selectedRadioCtrl=child;
                    break;
                }
            }
            if(selectedRadioCtrl!=null) {
                JsonBounds bounds=input.getBounds();
                JsonBounds child_bounds=selectedRadioCtrl.getBounds();

                // Child bounds are relative to the group, so the group's origin is added before
                // scaling to the PDF page.
                float ctrl_x=bounds.getX()+child_bounds.getX();
                float ctrl_y=bounds.getY()+child_bounds.getY();
                float ctrl_width=child_bounds.getWidth();
                float ctrl_height=child_bounds.getHeight();


                float x = (docPageSize.getWidth() *ctrl_x) / pageSize.getWidth();
                float y = (docPageSize.getHeight() *ctrl_y) / pageSize.getHeight();
                float width = (docPageSize.getWidth() * ctrl_width) / pageSize.getWidth();
                float height = (docPageSize.getHeight() *ctrl_height) / pageSize.getHeight();


                PDImageXObject mPdImageObj=LosslessFactory.createFromImage(document,
                        BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_radio));
                // Sized and centred like the checkbox mark, but uses the radio icon and the
                // selected child's box.
                int imgWidth= (int)(mPdImageObj.getWidth() * height / mPdImageObj.getHeight());
                int imgHeight=(int)height;

                Dimension dimension=new Dimension(imgWidth,imgHeight);

                Dimension imgSize=new Dimension(mPdImageObj.getWidth(),mPdImageObj.getHeight());
                imgSize=getScaledDimension(imgSize,dimension);


               int locationX=(int)(Math.round(x)+((width-imgWidth)/2));
                contentStream.drawImage(mPdImageObj,locationX,Math.round((docPageSize.getHeight()-y-height)),imgSize.getWidth(),
                        imgSize.getHeight());
            }


        }
    }

    private void drawOptionListBackground(){

    }

    private void drawImage(Document eFormSavedDocument,PDDocument document,JsonControl ctrl, PDPageContentStream contentStream, JsonSize pageSize, PDRectangle docPageSize) throws IOException {

        if(Utils.validStr(ctrl.getFieldValue())) {

            // The field value names a file in the document's attachment directory. If that file is
            // absent, the control is skipped without error.
            File mImageSource = new File(fileUtils.getDocAttachmentDir(eFormSavedDocument),ctrl.getFieldValue());
            if(mImageSource.exists()) {
                JsonBounds bounds = ctrl.getBounds();

                float x = (docPageSize.getWidth() * bounds.getX()) / pageSize.getWidth();
                float y = (docPageSize.getHeight() * bounds.getY()) / pageSize.getHeight();
                float width = (docPageSize.getWidth() * bounds.getWidth()) / pageSize.getWidth();
                float height = (docPageSize.getHeight() * bounds.getHeight()) / pageSize.getHeight();


                int clipX = Math.round(x);
                int clipY = Math.round((docPageSize.getHeight() - y - height));

                FileInputStream in = new FileInputStream(mImageSource);
                // The decoded bitmap's pixel size is used as its size in PDF units, so images
                // smaller than the box keep their size and are never enlarged.
                PDImageXObject mPdImageObj=LosslessFactory.createFromImage(document,BitmapFactory.decodeFile(mImageSource.getAbsolutePath()));

                Dimension boundaryDimension = new Dimension((int) width, (int) height);
                Dimension imgDimension = new Dimension(mPdImageObj.getWidth(), mPdImageObj.getHeight());

                imgDimension = getScaledDimension(imgDimension, boundaryDimension);
                //now we need to recalculate the starting coord to be drawn at the center of the box
                int xOffset = 0, yOffset = 0;
                // The fitted image is centred in the box. For a 200x100 box and a 400x400 image,
                // the fit is 100x100, giving xOffset 50 and yOffset 0.
                if (imgDimension.getWidth() < width) //set offset to half the difference
                    xOffset = Math.round((width - imgDimension.getWidth()) / 2);
                if (imgDimension.getHeight() < height)
                    yOffset = Math.round((height - imgDimension.getHeight()) / 2);

                contentStream.drawImage(mPdImageObj, clipX + xOffset, clipY + yOffset, imgDimension.getWidth(), imgDimension.getHeight());
                in.close();
            }
        }

    }

    private void addImagesToPages(Document eFormSavedDocument,PDDocument doc,PDRectangle docPageSize) throws Exception{

        AttachmentRepo attachmentRepo=new AttachmentRepo(context);
        TrexaUser currentUser= new Prefs(context).getCurrentUser();
        // Only image attachments of this document for the current user are fetched. Each one whose
        // file exists becomes one new page at the end of the document, in list order.
        List<Attachment> attachments=attachmentRepo.getAttachmentByType(eFormSavedDocument.get_id(),AttachmentType.image,currentUser.get_id(),true);

        if(attachments!=null && attachments.size()>0){
            File attachmentDir= fileUtils.getDocAttachmentDir(eFormSavedDocument);
            for(Attachment item:attachments){

                 File mImageSource=new File(attachmentDir,item.getFile_name());
                if(mImageSource.exists()) {
                    PDPage mPage=new PDPage(docPageSize);
                    PDPageContentStream contentStream=new PDPageContentStream(doc,mPage,true,false);

                    // Attachments are embedded as JPEG, unlike the lossless images in form
                    // controls.
                    PDImageXObject mPdImageObj = JPEGFactory.createFromImage(doc, BitmapFactory.decodeFile(mImageSource.getAbsolutePath()));

                    int margin=30;
                    int padding=15;
                    // Adding Scaling and padding calculation
                    int contentWidth = (int) (docPageSize.getWidth() - (margin ));
                    int contentHeight = (int) (docPageSize.getHeight() - (margin ));
                    Dimension boundaryDimension = new Dimension(contentWidth, contentHeight);
                    Dimension imgDimension = new Dimension(mPdImageObj.getWidth(), mPdImageObj.getHeight());
                    imgDimension = getScaledDimension(imgDimension, boundaryDimension);

                    int imgStartX=margin/2;
                    // The image's top lands 15 below the page top. In the example, imgStartY = 762
                    // - 436 + 15 = 341, so the top is at 777, which is 792 - 15.
                    int imgStartY=(contentHeight - imgDimension.getHeight()+padding);


                    contentStream.drawImage(mPdImageObj, imgStartX, imgStartY, imgDimension.getWidth(), imgDimension.getHeight());
                    if(Utils.validStr(item.getAttachment_notes())) {


                        int notesStartX = Math.round(imgStartX);
                        int notesStartY = Math.round(imgStartX);
                        int noteClipWidth = Math.round(notesStartX + contentWidth);
                        // The notes' first baseline is 14 units below the image's bottom edge, 327
                        // in the example. Each further line drops by 1.5 times the 16-point
                        // Courier size, which is 24.
                        int noteClipHeight = Math.round((imgStartY + padding) - 14 - padding);


                        contentStream.saveGraphicsState();
                        contentStream.beginText();
                        PDType1Font font = PDType1Font.COURIER;
                        float fontSize=16;

                        contentStream.setFont(font, fontSize);   //set the font type and size
                        contentStream.setNonStrokingColor(AWTColor.BLACK);
                        contentStream.newLineAtOffset(notesStartX, noteClipHeight);
                        String text = item.getAttachment_notes();
                        List<String> lineList = new ArrayList<String>();
                        float lineSpacing = fontSize * 1.5f;
                        if (text.contains("\n"))
                            lineList = new ArrayList<String>(Arrays.asList(text.split("\n")));
                        else
                            lineList.add(text);


                        for (String line : lineList) {
                            line = getValidPDFText(line);
                            contentStream.showText(line);
                            contentStream.newLineAtOffset(0, -lineSpacing);
                        }



                        contentStream.endText();
                        contentStream.restoreGraphicsState();

                    }
                    doc.addPage(mPage);
                    contentStream.close();
                }
            }

        }
    }

    /**
     * Encodes the bitmap as PNG into memory. PNG is lossless, so the quality value has no effect.
     */
    private byte[] getByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

}
