/*
 * Runs a model's lifecycle: a per-algorithm registry of trainer instances, plus training, updating
 * and deletion. train places the input data in the model folder and lets the subclass's
 * createModel build the model. It then adds the elapsed time, writes the property file and, for
 * STRATUS storage, zips and uploads data, model and property. update first pulls the stored data
 * and property down and checks the algorithm against that property file. It then runs the same
 * create, write and persist sequence under a lock on the model id. Subclasses supply createModel
 * and may override the protected steps.
 */
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Property;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Trainer {

    /**
     * Filled only by initialize, where a repeated tag replaces the earlier trainer. getTrainer
     * returns null for an algorithm that was never listed or whose entry had no trainer block.
     */
    private static final Map<Algorithm, Trainer> TRAINER_MAP = new HashMap<>();

    /**
     * Subclass hook that builds the model from the data already placed in the model folder. train
     * reaches it through doTrain and update through updateModel, and the JSON it returns becomes
     * the result that later gets timing and model id added.
     */
    protected abstract JSONObject createModel(TrainerParameters trainerParams, AlgorithmParameters algorithmParams) throws MLException;

    public static Trainer getTrainer(Algorithm algorithm) {
        return TRAINER_MAP.get(algorithm);
    }

    public static void initialize(JSONArray jArray) throws MLException {
        // Each element must be a JSONObject, or the cast fails with ClassCastException. Entries
        // without a trainer key are skipped, so those algorithms get no trainer.
        for (Object obj : jArray) {
            JSONObject json = (JSONObject) obj;

            if (json.has("trainer")) {
                JSONObject trainerJson = json.getJSONObject("trainer");
                TRAINER_MAP.put(Algorithm.getAlgorithm(json.getString("tag")), (Trainer) Utils.getObject(trainerJson.getString("trainerClassPath")));
            }
        }
    }

    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams , Storage storage) throws MLException {
        long startingTime = System.currentTimeMillis();
        JSONObject trainingResult = doTrain(trainerParams, algorithmParams, storage);
        // The measured time covers only data placement and model creation; property writing and
        // upload happen afterwards and are not included.
        long trainingTime = System.currentTimeMillis() - startingTime;
        trainingResult.put("trainingTime", trainingTime);
        // Properties are written before postTrainProcess because that step uploads the property
        // file together with data and model.
        writeProperties(trainerParams, algorithmParams, trainingResult);
        postTrainProcess(trainerParams.getModelKey() , storage);
        // JSONObject.put returns the same object, so the caller receives the training result with
        // modelId added.
        return trainingResult.put("modelId", trainerParams.getModelKey().getModelId());
    }

    protected void fetchUpdateData(Storage storage, String modelId, String zuid) throws MLException {
     // fetch the data and property from the file storage
        if (storage.equals(Storage.STRATUS)) {
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.fetchData(modelId, zuid);
            impl.fetchProperty(modelId, zuid);
            // Unzipping has to follow the fetch because it reads the zip at getDataZipPath for
            // this model id.
            FileUtils.unzipFolder(MLFiles.getDataZipPath(modelId) , MLFiles.getModelDataFolderPath(modelId));
        }
    }

    protected JSONObject updateModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException {
        // By default an update rebuilds the model through createModel; subclasses can override
        // this to update differently.
        return createModel(trainerParameters, algorithmParameters);
    }

    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {

        long startingTime = System.currentTimeMillis();

        JSONObject trainingResult = null;

        String modelId = updateParams.getModelKey().getModelId();

        // Interned strings share one instance per value, so every update for the same model id
        // locks the same object. Updates to one model therefore run one at a time, while different
        // ids proceed in parallel. train and delete don't take this lock.
        synchronized (modelId.intern()) {

            if (updateType.equals(UpdateType.INCREMENTAL)) {
                // The new key carries only the algorithm and ZUID of the old one. Its model id
                // names the folder that receives the moved data and the new model, and it is the
                // modelId reported back.
                ModelKey updatedModelKey = new ModelKey(updateParams.getModelKey().getAlgorithm() , updateParams.getModelKey().getZUID());
                TrainerParameters updatedTrainerParams = new TrainerParameters(updateParams.getData() , updatedModelKey);
                String zuid = updateParams.getModelKey().getZUID();
                // The fetch and the algorithm check use the old modelId, because the stored data
                // and property belong to the existing model.
                fetchUpdateData(storage, modelId, zuid);
                // check algo mis match
                checkAlgorithmMisMatch(updateParams.getModelKey());
                // Incremental data Update
                try {
                    // The old model's data file is moved, not copied, into the new model's data
                    // folder. An IOException here is rethrown as MLException.
                    incrementalUpdateData(modelId , updatedModelKey.getModelId());
                }catch(IOException e){
                    throw new MLException(e.getMessage() , e);
                }
                //get updated data in updated path
                moveTrainingData(updateParams.getData() , updatedModelKey);
                // By this point the old data file has been moved and the incoming data persisted
                // under the new key, so createModel works on the new model's folder.
                trainingResult = updateModel(updatedTrainerParams, algorithmParams).put("modelId", updatedModelKey.getModelId());
                long trainingTime = System.currentTimeMillis() - startingTime;
                trainingResult.put("trainingTime", trainingTime);
                // The property file is written under the new model id and describes the updated
                // parameters and result.
                writeProperties(updatedTrainerParams, algorithmParams, trainingResult);
                // persist the model,data and property
                postUpdateProcess(updatedTrainerParams.getModelKey(), updateType, storage);
                return trainingResult;
            }
            // Non-incremental update keeps the same model id
            String zuid = updateParams.getModelKey().getZUID();
            // On this path the fetched data, the incoming data and the rebuilt model all stay
            // under the original modelId, and its property file is rewritten.
            fetchUpdateData(storage, modelId, zuid);
            // check algo mis match
            checkAlgorithmMisMatch(updateParams.getModelKey());
            //get updated data in updated path
            moveTrainingData(updateParams.getData() , updateParams.getModelKey());
            trainingResult = updateModel(updateParams, algorithmParams);
            long trainingTime = System.currentTimeMillis() - startingTime;
            trainingResult.put("trainingTime", trainingTime);
            writeProperties(updateParams, algorithmParams, trainingResult);
            // persist the model,data and property
            postUpdateProcess(updateParams.getModelKey(), updateType, storage);
            return trainingResult;
        }
    }

    protected JSONObject doTrain(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        moveTrainingData(trainerParams.getData(), trainerParams.getModelKey());
        return createModel(trainerParams, algorithmParams);
    }

    // Check algo mis match
    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
        // Reads the local property file, so with STRATUS storage fetchUpdateData must run first. A
        // property JSON without an algorithm object makes getJSONObject throw before any
        // comparison.
        JSONObject propertyJson = FileUtils.convertFileToJson(MLFiles.getPropertyPath(modelKey.getModelId()));
        Algorithm algorithm = modelKey.getAlgorithm();
        if(!algorithm.getName().equals(propertyJson.getJSONObject("algorithm").getString("name"))){
            throw new MLException(StatusCode.BAD_REQUEST , "Algorithm mis-match between train and query" , null);
        }
    }

    // move the existing data file into the updated model folder
    protected static void incrementalUpdateData (String current , String update) throws IOException {
        // Directories are created first so createFile and move have a target. Files.createFile
        // throws if the file already exists, and REPLACE_EXISTING lets the move overwrite the
        // empty file just made.
        Files.createDirectories(Paths.get(MLFiles.getModelDataFolderPath(update)));
        Files.createFile(Paths.get(MLFiles.getModelDataFilePath(update)));
        Files.move(Paths.get(MLFiles.getModelDataFilePath(current)),Paths.get(MLFiles.getModelDataFilePath(update)), StandardCopyOption.REPLACE_EXISTING);
    }

    protected void moveTrainingData(Data inputData, ModelKey modelKey) throws MLException {
        // Data decides how it stores itself under the key; train and both update paths call this
        // before the model is built.
        inputData.persistInModelFolder(modelKey);
    }

    protected void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException {
        if(storage.equals(Storage.STRATUS)){
            String modelId = modelKey.getModelId();
            String userId = modelKey.getZUID();
            String dataDir = MLFiles.getModelDataFolderPath(modelId);
            String modelDir = MLFiles.getModelModelFolderPath(modelId);
            // Each folder is zipped beside itself, so a data folder at path P becomes P.zip. The
            // storage implementation then uploads data, model and property for this model id and
            // ZUID.
            FileUtils.zipFolder(dataDir,dataDir+".zip");
            FileUtils.zipFolder(modelDir,modelDir+".zip");
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.persistData(modelId , userId);
            impl.persistModel(modelId , userId);
            impl.persistProperty(modelId , userId);
        }
    }

    protected void postUpdateProcess(ModelKey modelKey, UpdateType updateType, Storage storage) throws MLException {
            // Same packaging and upload sequence as postTrainProcess, applied to the key passed
            // in, which is the new key on incremental updates.
            if(storage.equals(Storage.STRATUS)){
                String modelId = modelKey.getModelId();
                String userId = modelKey.getZUID();
                String dataDir = MLFiles.getModelDataFolderPath(modelId);
                String modelDir = MLFiles.getModelModelFolderPath(modelId);
                FileUtils.zipFolder(dataDir,dataDir+".zip");
                FileUtils.zipFolder(modelDir,modelDir+".zip");
                FileStorageHandler impl = FileStorageHandler.getImplementation();
                impl.persistData(modelId , userId);
                impl.persistModel(modelId , userId);
                impl.persistProperty(modelId , userId);
            }
        }


    protected void writeProperties(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, JSONObject trainingResult) throws MLException {
        JSONObject property = Property.generateProperty(trainerParams, algorithmParams, trainingResult);
        String propertyPath = MLFiles.getPropertyPath(trainerParams.getModelKey().getModelId());
        // Deleting first leaves the file holding only the newly generated property.
        FileUtils.deleteFile(propertyPath);
        FileUtils.writeStringAsFile(property.toString(), propertyPath);
    }


    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters , Storage storage) throws MLException {
        String modelId = modelKey.getModelId();
        String zuid = modelKey.getZUID();
        // Removes data, model and property through the file storage implementation, keyed by model
        // id and ZUID, then returns a fixed message.
        FileStorageHandler.getImplementation().deleteData(modelId , zuid);
        FileStorageHandler.getImplementation().deleteModel(modelId , zuid);
        FileStorageHandler.getImplementation().deleteProperty(modelId , zuid);
        return new JSONObject().put("message" , "Model deleted");
    }

}
