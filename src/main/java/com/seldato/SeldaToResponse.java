package com.seldato;

/**
 * The application callback that SeldaTo keeps (setCallBack); nothing calls it.
 */
public interface SeldaToResponse {
}
