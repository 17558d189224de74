/*
 * Lists four push type names as string constants. Each constant's value is the same text as its
 * name.
 */
package com.ixvofen.askteacher.entity;

public class PushType {


    public final static String QUESTION = "QUESTION";
    public final static String ANSWER_STREAM = "ANSWER_STREAM";
    public final static String EXPERT_ADMIT = "EXPERT_ADMIT";
    public final static String EXPERT_REJECT = "EXPERT_REJECT";
}
