# --- !Ups

CREATE TABLE contacts (
    codecontact integer PRIMARY KEY,
    nom varchar(255),
    email varchar(255)
);

CREATE TABLE utilisateurs (
    login varchar(255) PRIMARY KEY,
    password varchar(255) NOT NULL,
    token text,
    codecontact double precision,
    datedebut timestamp,
    datefin timestamp,
    resetpassword varchar(255),
    nbessaisconnexion integer DEFAULT 0,
    isadmin varchar(1),
    datemaj timestamp
);

CREATE TABLE parametres (
    identifiant varchar(255) PRIMARY KEY,
    valeur varchar(255)
);

CREATE TABLE parametres_installation (
    module varchar(255) PRIMARY KEY,
    licences integer NOT NULL
);

CREATE TABLE parametres_sieau (
    parametre varchar(255) NOT NULL,
    module varchar(255) NOT NULL,
    valeur varchar(255),
    PRIMARY KEY (parametre, module)
);

CREATE TABLE executions (
    id serial PRIMARY KEY,
    utilisateur varchar(255),
    jeton text,
    statut integer NOT NULL,
    datedebut timestamp,
    datefin timestamp,
    resultat text
);

CREATE TABLE journal (
    id serial PRIMARY KEY,
    idexecution integer REFERENCES executions(id),
    message text,
    date timestamp
);

# --- !Downs

DROP TABLE journal;
DROP TABLE executions;
DROP TABLE parametres_sieau;
DROP TABLE parametres_installation;
DROP TABLE parametres;
DROP TABLE utilisateurs;
DROP TABLE contacts;
