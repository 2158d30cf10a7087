/*
 * Computes how many pages an item has after conversion and returns a JSON object with "pageCount"
 * and "hasPages". The count starts from the item's existing content pages. For a PDF the PDF's own
 * page count is added. For any other type, or when no file location is found, one page is added.
 * The file type comes from the request's "fileType" or, if that key is absent, from the item
 * repository.
 */
package com.weltavia.service.tasks;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTotalConvertedPages extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam)
			throws Exception {

		JSONArray data = taskParam.getData();
		ExecutionResult executionResult = new ExecutionResult();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		if (data != null) {

			JSONObject param = data.getJSONObject(0);
			if (param != null) {
				String itemId = param.getString("itemId");
				String smartFileType = null;
				if (param.has("fileType"))
					smartFileType = param.getString("fileType");
				String fileLocation = Configuration.getFileStream(itemId);

				int pageCount = 0;
				if (smartFileType == null) {
					SmartItemRepo smartItemRepo = new SmartItemRepo();
					smartFileType = smartItemRepo.getFileType(itemId);
				}
				// This value is read before the branch because both branches add to it. For
				// example, 3 existing pages plus a 10-page PDF give 13, and 3 existing pages with
				// a non-PDF give 4.
				int prevPageCount = new ContentPageHelper()
						.getTotalContentPages(itemId, true);

				if (fileLocation != null && smartFileType != null
						&& IQUtils.isFileTypePDf(smartFileType)) {
					InputStream inputStreamtemp = new FileInputStream(
							fileLocation);
					try {
						int inlen = inputStreamtemp.available();
						// When available() reports 0, this branch leaves pageCount at 0 rather
						// than at prevPageCount.
						if (inlen > 0) {
							byte[] bytes = new byte[inlen];
							inputStreamtemp.read(bytes);
							PDFDocument doc = new PDFDocument(bytes, inlen, "");
							pageCount = doc.getPageCount() + prevPageCount;
							doc.release();
						}
					} finally {
						// The finally block closes the stream even when reading or parsing throws.
						inputStreamtemp.close();
					}
				} else {
					pageCount = prevPageCount + 1;
				}
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("pageCount", pageCount);
				// hasPages is set to true on every path that reaches here, whatever the count.
				jsonObject.put("hasPages", true);
				executionResult.setData(jsonObject);
				executionResult.setStatus(ExecutionStatus.SUCCESS);

			}

		}

		return executionResult;
	}

}
