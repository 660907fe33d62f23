/*
 * A runnable that carries one argument: run(T) stores it and calls run(), which subclasses
 * override and read through getParameter.
 */
package com.torveren.callerid._2_Utils;

public class GenericRunnable<T> implements Runnable {
    private T parameter;

    T getParameter() {
        return parameter;
    }

    public void run(T parameter) {
        this.parameter = parameter;
        run();
    }

    @Override
    public void run() {
    }
}
