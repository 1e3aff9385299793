/*
 * Captures the calling thread's authenticated user and action context at creation so they can be
 * installed on another thread later. Call create on the source thread, setToThread on the worker
 * thread, and reset when the work is done. Whether the ActionContext API has a bind method is
 * checked once, by reflection, during construction. That flag then chooses between binding the
 * captured context and setting a new ActionContext that wraps its context map.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.opensymphony.xwork2.ActionContext;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.lang.reflect.Method;

import org.apache.struts2.ServletActionContext;

public class ExecutionContext{
    public static final String BIND_METHOD = "bind";
    private final ConfluenceUser currentUser;
    private final Object actionContext;
    private final boolean hasBindMethod;

    ExecutionContext(ConfluenceUser currentUser, Object actionContext){
        this.currentUser = currentUser;
        this.actionContext = actionContext;
        // Evaluated only on the Struts/WebWork path. Otherwise the flag stays false and is never
        // read.
        hasBindMethod = AppActionContext.isStrutsOrWebWork() && hasBindMethod();
    }

    public static ExecutionContext create(){
        return new ExecutionContext(AuthenticatedUserThreadLocal.get(), AppActionContext.getContext());
    }

    public void setToThread(){
        AuthenticatedUserThreadLocal.set(currentUser);
        // Outside Struts/WebWork the context is cast to the older WebWork type. A null captured
        // context is skipped on both paths.
        if (AppActionContext.isStrutsOrWebWork()){
            if (actionContext != null) try{
                if (hasBindMethod){
                    bindActionContext((ActionContext)actionContext);
                }
                else {
                    // Without bind, a new ActionContext is built around the same context map, so
                    // both threads share the map's entries.
                    ServletActionContext.setContext(new ActionContext(((ActionContext)actionContext).getContextMap()));
                }
            }
            catch (Throwable e){
                // On failure the code retries through bind even when the flag was false. If bind
                // is absent, the method lookup fails inside bindActionContext, which logs the
                // error instead of throwing.
                ConfiLogger.log("Binding to context has failed: " + e.getMessage() + " Retrying...", e);
                bindActionContext((ActionContext)actionContext);
            }
        }
        else if (actionContext != null) {
            com.opensymphony.webwork.ServletActionContext.setContext(
                    new com.opensymphony.xwork.ActionContext(((com.opensymphony.xwork.ActionContext)actionContext).getContextMap()));
        }
    }

    /**
     * Matches on the method name only, with any parameters. bindActionContext then looks up the
     * exact single-ActionContext signature.
     */
    private static boolean hasBindMethod(){
        Method[] methods = ActionContext.class.getMethods();
        for (Method method : methods){
            if (BIND_METHOD.equals(method.getName())){
                return true;
            }
        }
        return false;
    }

    private void bindActionContext(ActionContext actionContext){
        try{
            Method bind = ActionContext.class.getMethod(BIND_METHOD, ActionContext.class);
            // A null target invokes bind as a static method.
            bind.invoke(null, actionContext);
        }
        catch (Throwable e){
            ConfiLogger.log("Binding to context has failed: " + e.getMessage(), e);
        }
    }

    public void reset(){
        // The user is cleared before the action context.
        AuthenticatedUserThreadLocal.set(null);
        if (AppActionContext.isStrutsOrWebWork()){
            try{
                if (hasBindMethod){
                    bindActionContext(null);
                }
                else {
                    ServletActionContext.setContext(null);
                }
            }
            catch (Throwable e){
                // This fallback is not logged itself; only a failure inside bindActionContext is
                // logged.
                bindActionContext(null);
            }
        }
        else {
            com.opensymphony.webwork.ServletActionContext.setContext(null);
        }
    }
}
