package com.garteren.webcomponent.map.printing;

import com.garteren.webcomponent.common.CascadedConfig;
import com.garteren.webcomponent.map.CustomHttpClient;
import com.garteren.webcomponent.map.MapRpcServlet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

import net.sf.qooxdoo.rpc.Environment;
import net.sf.qooxdoo.rpc.RemoteService;
import net.sf.qooxdoo.rpc.RemoteServiceException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * A print service that takes a number of drawing instructions from the client
 * and renders it into a PNG file.
 * <p>
 * All setter and drawing methods must be synchronized because otherwise, a
 * nice fella might call two services in parallel over the same session ID and
 * override the current print service instance parameters.
 * <p>
 * The following restrictions must be kept in mind:
 * <ul>
 * <li>Only rectangular clipping is supported
 * <li>Animations are not supported because this is a <b>print</b> service. The only
 *     frame will be rendered when drawing is complete.
 * </ul>
 */
public class PrintService implements RemoteService {

    //--------------------------------------------------------------------------
    // Public constant directives
    //--------------------------------------------------------------------------

    /** Flag to align text horizontally on its left border at the given X coordinate */
    public static final int ALIGN_LEFT = 1;

    /** Flag to center text at the given X coordinate */
    public static final int ALIGN_MID_HORIZ = ALIGN_LEFT * 2;

    /** Flag to align text horizontally on its right border at the given X coordinate */
    public static final int ALIGN_RIGHT = ALIGN_LEFT * 4;

    /** Flag to align text vertically on its top border at the given Y coordinate */
    public static final int ALIGN_TOP = ALIGN_LEFT * 16;

    /** Flag to center text vertically at the given Y coordinate */
    public static final int ALIGN_MID_VERT = ALIGN_LEFT * 32;

    /** Flag to align text vertically on its bottom border at the given Y coordinate */
    public static final int ALIGN_BOTTOM = ALIGN_LEFT * 64;

    //--------------------------------------------------------------------------
    // Protected variable directives
    //--------------------------------------------------------------------------

    /** Current Environment object stored by the setter method */
    protected Environment mEnvironment;

    /** The list of commands to be executed */
    protected ArrayList mCommandQueue = null;

    /** Estimated memory size of the command queue */
    protected int mQueueSize;

    /** The path that is currently being built */
    protected GeneralPath mCurrentPath;

    /** The graphics context that is currently being drawn to */
    protected Graphics2D mCurrentGfx;


    //----- Per-state properties -----

    /** The stroke line width */
    protected double mLineWidth;

    /** The stroke line cap */
    protected int mLineCap;

    /** The stroke line join */
    protected int mLineJoin;

    /** The color that is used for stroking */
    protected Color mStrokeColor;

    /** The color that is used for filling */
    protected Color mFillColor;


    /** The font family that is used for text output */
    protected String mFontFamily;

    /** The font style (PLAIN|BOLD|ITALIC) that is used */
    protected int mFontStyle;

    /** The font size that is used for text printing */
    protected int mFontSize;

    /** Alignment of text (consists of the ALIGN* constants defined above) */
    protected int mTextAlignment;


    /** Stack of saved drawing states */
    protected ArrayList mStateStack;

    /** Size of image being printed */
    protected int mWidth, mHeight;

    /** PNG image data */
    protected byte[] mPrintImage;

    /** Image data posted by the client, keyed by URL */
    protected HashMap mPostedImages = null;

    /** The HttpClient used to load required icons and background images */
    protected CustomHttpClient mHttpClient;

    /** The cascaded configuration */
    protected CascadedConfig mConfig;

    /** Maximum size of a remotely downloaded image */
    protected int mMaxRemoteImageSize;

    //--------------------------------------------------------------------------
    // Public method directives
    //--------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     *
     * <strong>Note:</strong> The instance of this method must be associated with a
     * MapRpcServlet to work properly.
     */
    public void setWebcomponentEnvironment(Environment environment) throws Exception {
        mEnvironment = environment;
        // Only mEnvironment is set when this check fails; the client and config stay unset.
        if (!(environment.getRpcServlet() instanceof MapRpcServlet)) {
            throw new IllegalStateException("MapService is not called from a subclass of MapRpcServlet. " +
                    "Please make sure that com.garteren.webcomponent.map.MapRpcServlet is used in your web.xml (and not some other RPC servlet class). " +
                    "If you're already using a custom RPC servlet, make sure it inherits from MapRpcServlet.");
        }

        // Client and config are shared through the servlet context and must be stored there before
        // the first call. getSession() creates a session if none exists.
        ServletContext servletContext = environment.getRequest().getSession().getServletContext();
        mHttpClient = (CustomHttpClient) servletContext.getAttribute("_ptv_map_printServiceHttpClient");
        if (mHttpClient == null) {
            throw new IllegalStateException("No HttpClient found. Please make sure the AjaxMapsServlet is marked as load-on-startup in your web.xml.");
        }

        mConfig = (CascadedConfig) servletContext.getAttribute("_ptv_map_cascadedConfig");
        // Defaults to 512 * 1024 = 524288 bytes.
        mMaxRemoteImageSize = mConfig.getInt("maxRemoteImageSize", 512 * 1024);
    }

    /**
     * Loads a single image. This convenience function first looks whether
     * the image was posted to the servlet; if not, it loads it from the given
     * URL using the HttpClient. Thus, the image may be local or remote.
     */
    protected BufferedImage loadImage(String url) throws IOException, HttpException {
        // Test if there is a postedImages map
        if (mPostedImages != null) {
            byte[] imageData = (byte[]) mPostedImages.get(url);
            if (imageData != null) {
                return ImageIO.read(new ByteArrayInputStream(imageData, 0, imageData.length));
            }
        }

        // The client holds this request only during the download; the outer finally clears it,
        // including on failure.
        mHttpClient.setCurrentRequest(mEnvironment.getRequest());
        try {
            GetMethod getMethod = new GetMethod(url);
            try {
                int status = mHttpClient.executeMethod(getMethod);
                // The buffer is allocated at the full limit on every download, e.g. 524288 bytes.
                byte[] data = new byte[mMaxRemoteImageSize];
                int offset = 0;
                InputStream responseStream = getMethod.getResponseBodyAsStream();
                boolean responseSizeOK = true;
                // Read up to the size limit; anything beyond is drained and discarded
                while (true) {
                    if (responseSizeOK) {
                        int bytesRead = responseStream.read(data, offset,
                                data.length - offset);
                        if (bytesRead == -1)
                            break;

                        offset += bytesRead;
                        // A response of exactly the limit size is also rejected, because filling
                        // the buffer marks it too large before end of stream is seen.
                        if (offset == data.length) {
                            responseSizeOK = false;
                        }
                    } else {
                        // Consumes the rest of the body; the bytes overwrite the buffer and are
                        // never used.
                        int bytesRead = responseStream.read(data, 0, data.length);
                        if (bytesRead == -1)
                            break;
                    }
                }
                // The status is checked only after the body has been read, so error responses are
                // drained too.
                if (status != HttpStatus.SC_OK)
                    throw new HttpException("HttpClient returned status " + status);

                if (!responseSizeOK) {
                    throw new HttpException("Response too large");
                }
                return ImageIO.read(new ByteArrayInputStream(data, 0, offset));
            } catch (Exception ex) {
                // Every failure, including the two exceptions above, is rethrown with the URL in
                // the message.
                throw new HttpException("Error while loading '" + url + "': " + ex.getMessage(), ex);
            } finally {
                getMethod.releaseConnection();
            }
        } finally {
            mHttpClient.setCurrentRequest(null);
        }
    }

    /** Renders the image according to the commands in the queue */
    public synchronized void createImage() throws Exception {
        // TYPE_INT_RGB has no alpha channel, so pixels that are never painted stay black.
        BufferedImage image = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
        mCurrentGfx = image.createGraphics();
        mCurrentGfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        mCurrentGfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Set default state
        mLineWidth = 1;
        // State is reset on every render, so settings from an earlier job never carry over.
        mLineCap = BasicStroke.CAP_BUTT;
        mLineJoin = BasicStroke.JOIN_MITER;
        mStrokeColor = Color.BLACK;
        mFillColor = Color.BLACK;
        mFontFamily = "SansSerif";
        mFontStyle = Font.PLAIN;
        mFontSize = 10;
        // Text is centered on its point both ways unless setTextAlignment changes it.
        mTextAlignment = ALIGN_MID_HORIZ | ALIGN_MID_VERT;

        mCurrentPath = new GeneralPath();
        mStateStack = new ArrayList();

        // Start executing queue
        Iterator iterator = mCommandQueue.iterator();
        // Commands run in the order they were queued. An exception ends rendering here and
        // propagates to end().
        while (iterator.hasNext()) {
            DrawCommand command = (DrawCommand) iterator.next();

            // Execute stroke, fill, or draw command
            command.execute();
        }


        // Deallocate draw related instance variables for no memory zombies
        mCurrentPath = null;
        mStateStack = null;
        mCurrentGfx.dispose();
        mCurrentGfx = null;
        // Posted images serve one render only; a later job must post them again.
        mPostedImages = null;

        // Build PNG file
        ByteArrayOutputStream pngFile = new ByteArrayOutputStream();
        // The PNG is kept in memory until the next successful render replaces it.
        ImageIO.write(image, "png", pngFile);
        mPrintImage = pngFile.toByteArray();
    }

    /** Creates a stroke style to be used by {@link #mCurrentGfx} and sets it */
    protected void applyLineStyle() {
        // Builds a new BasicStroke from the current width, cap and join fields; the width is
        // narrowed to float.
        mCurrentGfx.setStroke(new BasicStroke((float) mLineWidth, mLineCap, mLineJoin));
    }

    /** Sets the current font */
    protected void applyFontStyle() {
        // mFontStyle combines the Font.PLAIN, BOLD and ITALIC flags.
        mCurrentGfx.setFont(new Font(mFontFamily, mFontStyle, mFontSize));
    }

    /** Returns the generated image */
    public synchronized byte[] getImage() {
        // Null until the first successful render.
        return mPrintImage;
    }

    /**
     * Begins a print operation. This method must be called before the
     * client calls any of the drawing functions.
     */
    public synchronized void begin(int width, int height)
            throws RemoteServiceException {
        // Both sizes must lie in 32..4096 inclusive. At 4096 x 4096 the RGB image alone takes
        // 67108864 bytes.
        if ((width < 32) || (height < 32) || (width > 4096) || (height > 4096)) {
            throw new IllegalArgumentException("Illegal width/height: " + width + "/" + height);
        }

        // Configure and allocate instance variables
        mWidth = width;
        mHeight = height;
        // Starting a new job discards any unfinished queue.
        mCommandQueue = new ArrayList();
        mQueueSize = 0;
    }

    /** Finishes Canvas2D printing and starts PNG encoding */
    public synchronized void end() throws RemoteServiceException, Exception {
        // The queue is dropped whether rendering succeeds or fails, so more drawing needs another
        // begin().
        try {
            createImage();
        }
        catch (Exception ex) {
            mCommandQueue = null;
            throw ex;
        }
        mCommandQueue = null;
    }

    /**
     * Cancels a print operation without doing any further processing.
     * Subsequent drawing calls fail until begin() is called again.
     */
    public synchronized void cancel() throws RemoteServiceException {
        mCommandQueue = null;
    }

    // Draw command methods

    /**
     * Throws an exception if no command queue has been initialized.
     */
    protected void assertCommandQueue() {
        // The queue is null before begin(), after end() or cancel(), and after an overflow in
        // addCommand.
        if (mCommandQueue == null) {
            throw new IllegalStateException("Call begin() before any drawing operations on the print service");
        }
    }

    /**
     * Adds another draw command to the queue and throws an exception if the
     * command queue is full; in that case the queue is discarded.
     */
    private void addCommand(DrawCommand command) {
        assertCommandQueue();
        // The limit is 4194304 estimated bytes. Each command counts 64, so 65536 plain commands
        // reach it. The check runs before adding, so the command that crosses the limit is
        // accepted and the next one fails. Overflow discards the whole job.
        if (mQueueSize >= 4 * 1048576) {
            mCommandQueue = null;
            throw new IllegalStateException("Command queue full");
        }
        // Each command gets its back reference before it is queued, so execute can reach the
        // shared state.
        command.setPrintService(this);
        mCommandQueue.add(command);
        // Image commands also count 2 bytes per URL character, e.g. 64 + 200 for a 100-character
        // URL.
        mQueueSize += 64;
        if (command instanceof DrawImageCommand) {
            String url = ((DrawImageCommand) command).getURL();
            if (url != null) mQueueSize += 2 * url.length();
        }
    }

    /** Sets stroking color */
    public synchronized void setStrokeStyle(int r, int g, int b, int a)
            throws RemoteServiceException {
        // Setters and drawing calls only queue commands; nothing is drawn until end().
        addCommand(new SetStrokeStyleCommand(r, g, b, a));
    }

    /** Sets fill color */
    public synchronized void setFillStyle(int r, int g, int b, int a)
            throws RemoteServiceException {
        addCommand(new SetFillStyleCommand(r, g, b, a));
    }

    /** Sets width of line to be drawn */
    public synchronized void setLineWidth(double lineWidth) throws RemoteServiceException {
        addCommand(new SetLineWidthCommand(lineWidth));
    }

    /** Sets the representation of line ends when lines are painted in a path */
    public synchronized void setLineCap(String lineCap) throws RemoteServiceException {
        addCommand(new SetLineCapCommand(lineCap));
    }

    /** Sets the representation of line joins when lines are painted in a path */
    public synchronized void setLineJoin(String lineJoin) throws RemoteServiceException {
        addCommand(new SetLineJoinCommand(lineJoin));
    }

    /** Sets the font family that is used when drawing text */
    public synchronized void setFontFamily(String fontFamily) throws RemoteServiceException {
        addCommand(new SetFontFamilyCommand(fontFamily));
    }

    /** Sets the font style that is used when drawing text */
    public synchronized void setFontStyle(String fontStyle) throws RemoteServiceException {
        addCommand(new SetFontStyleCommand(fontStyle));
    }

    /** Sets the font size that is used when drawing text */
    public synchronized void setFontSize(int fontSize) throws RemoteServiceException {
        addCommand(new SetFontSizeCommand(fontSize));
    }

    /** Sets the alignment to the left, top, both, etc. */
    public synchronized void setTextAlignment(int alignment)
            throws RemoteServiceException {
        addCommand(new SetTextAlignmentCommand(alignment));
    }

    /** Sets the global alpha of future drawings */
    public synchronized void setGlobalAlpha(double alpha)
            throws RemoteServiceException {
        addCommand(new SetGlobalAlphaCommand(alpha));
    }

    /** Draws (a part of) the image found at the given URL */
    public synchronized void drawImage(String url, double sx, double sy,
                                       double swidth, double sheight,
                                       double dx, double dy,
                                       double dwidth, double dheight) throws RemoteServiceException {
        addCommand(new DrawImageCommand(url, sx, sy, swidth, sheight,
                dx, dy, dwidth, dheight));
    }

    /** Clears current path and prepares for an additional one */
    public synchronized void beginPath() throws RemoteServiceException {
        addCommand(new BeginPathCommand());
    }

    /** Moves the pen to the given point */
    public synchronized void moveTo(double x, double y) throws RemoteServiceException {
        addCommand(new MoveToCommand(x, y));
    }

    /** Draws a line from wherever you are to another place */
    public synchronized void lineTo(double x, double y) throws RemoteServiceException {
        addCommand(new LineToCommand(x, y));
    }

    /** Draws a rectangle on the current path */
    public synchronized void rect(double x, double y,
                                  double width, double height) throws RemoteServiceException {
        addCommand(new RectCommand(x, y, width, height));
    }

    /** Draws an arc on the current path */
    public synchronized void arc(double x, double y, double radius, double startAngle,
                                 double endAngle, boolean clockwise) throws RemoteServiceException {
        // Angles are in radians; ArcCommand splits the arc into parts below 135°.
        addCommand(new ArcCommand(x, y, radius, startAngle, endAngle, clockwise));
    }

    /** Renders the current path by a stroke operation */
    public synchronized void stroke() throws RemoteServiceException {
        addCommand(new StrokeCommand());
    }

    /** Fills the current path with the fill color */
    public synchronized void fill() throws RemoteServiceException {
        addCommand(new FillCommand());
    }

    /** Sets the transformation matrix coefficients */
    public synchronized void setTransform(double m11, double m12, double m21, double m22,
                                          double dx, double dy) throws RemoteServiceException {
        addCommand(new SetTransformCommand(m11, m12, m21, m22, dx, dy));
    }

    /** Saves the current drawing state */
    public synchronized void save() throws RemoteServiceException {
        addCommand(new SaveCommand());
    }

    /** Recovers the state saved by the last <b>save()</b> call */
    public synchronized void restore()
            throws RemoteServiceException {
        addCommand(new RestoreCommand());
    }

    /** Draws text at the given position */
    public synchronized void drawText(String text, double x, double y)
            throws RemoteServiceException {
        addCommand(new DrawTextCommand(text, x, y));
    }

    /**
     * Sets the clipping rect.
     */
    public synchronized void setClipRect(double x, double y,
                                         double width, double height) throws RemoteServiceException {
        // Only rectangular clipping is supported.
        addCommand(new SetClipRectCommand(x, y, width, height));
    }

    /** Clears the clipping rect */
    public synchronized void clearClipRect() throws RemoteServiceException {
        addCommand(new ClearClipRectCommand());
    }

    /** Stores the map containing required image data for the current printing process */
    public synchronized void setPostedImages(HashMap postedImages) {
        // Not queued: this takes effect at once and may be called before or after begin(). Keys
        // must equal the URLs passed to drawImage, and the map is cleared after the next render.
        mPostedImages = postedImages;
    }

}
