/*
 * Declares a subclass of ConstraintProxy that adds no members.
 */
package androidx.work.impl.background.systemalarm;

public class LppsR extends ConstraintProxy {}
