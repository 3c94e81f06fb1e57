package com.garteren.webcomponent.map.printing;

/**
 * Abstract superclass for draw commands. All commands must be implemented
 * as classes and be able to execute themselves (definition of Command
 * pattern).
 */
public abstract class DrawCommand {
    //--------------------------------------------------------------------------
    // Protected variable directives
    //--------------------------------------------------------------------------

    /** The print service that owns this draw command */
    protected PrintService mPrintService;

    //--------------------------------------------------------------------------
    // Public method directives
    //--------------------------------------------------------------------------

    /**
     * Pointer back to the command's owner; this is not passed in the constructor
     * to avoid the overhead of different constructor methods for every subclass
     */
    public void setPrintService(PrintService printService) {
        // Must be set before execute, because every command reads and changes the shared drawing
        // state through this reference. addCommand sets it when the command is queued.
        mPrintService = printService;
    }

    /**
     * Method that the owner calls when he wants to execute the command.
     */
    public abstract void execute() throws Exception;
}
