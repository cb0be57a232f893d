/*
 * Contract for a state that the machine enters, acts in and exits, with input and output.
 */
package com.cyvavia.media.util.statemachine;

public interface State
{
    public void action();
    public void enter();
    public void exit();
    public StateOutput getOutput();
    public void setInput(StateInput stateInput);
}
