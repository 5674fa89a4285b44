/*
 * Job type returned by ReqIFService.createExportJob; it declares no operations.
 */
package com.obbebex.ite.reqif.api;

public interface ReqIFExportJob {

}
