/*
 * Turns an animal's data into the Linhas shown by AnimalFragmentAdapter, choosing rows from the
 * current user's AnimalInfoCampos selection and project. getLinhas walks fixed sections in order:
 * identifications, characteristics, parents, performance and observations. Each block adds
 * attributes with linhas.linha and closes its row with novaLinha, and titled sections begin with
 * linhas.titulo. A block's outer condition combines the conditions of its inner lines, so a row or
 * title is opened only together with its content. The parents section's group number is stored in
 * the public grupoPais field.
 */
package com.belreza.rcampo2.activities.animal;

import android.content.Context;
import android.content.res.Resources;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.animal.IACN;
import com.belreza.rcampo2.lib.animal.info.AnimalInfoCampos;
import com.belreza.rcampo2.lib.animal.info.Linhas;

public class AnimalView extends Animal {

    /**
     * Label for identifier values, refreshed from getLabelSia() at each build and reused for the
     * parents' rows.
     */
    private String siaTitulo;

    /**
     * -1 until a build creates the parents section, then the group number Linhas reports right
     * after that section's title.
     */
    public int grupoPais = -1;


    public AnimalView(Context context, long id, String nome, String sia2, String sia3) {
        super(context, id, nome, sia2, sia3);
    }


    /**
     * Builds a new Linhas on each call; rows are added in display order, and the linha calls
     * between two novaLinha calls make up one Linha.
     */
    public Linhas getLinhas() {
        User user = User.instance(context);
        AnimalInfoCampos animalInfoCampos = user.getAnimalInfoCampos();
        Resources resources = context.getResources();

        Linhas linhas = new Linhas();

        // Set before any section because both the animal's own row and the parents' rows use it.
        siaTitulo = getLabelSia();

        /* IDENTIFICACOES */

        if (animalInfoCampos.inclui("campo1", "campo3") || ((user.isProject("eexpl") && animalInfoCampos.inclui("campo30")))) {
            // The identifier falls back from the animal's own sia (campo1, non-empty) to sia4
            // (eexpl with campo30, non-empty). If neither qualifies, the value stays null and the
            // row is still added with siaTitulo whenever either field is selected.
            String sia = null;
            if ((animalInfoCampos.inclui("campo1")) && ((this.sia != null) && (!this.sia.isEmpty()))) {
                sia = this.sia;
            } else if ((user.isProject("eexpl") && animalInfoCampos.inclui("campo30")) && ((sia4 != null) && (!sia4.isEmpty()))) {
                sia = sia4;
            }

            if ((animalInfoCampos.inclui("campo1")) || ((user.isProject("eexpl") && animalInfoCampos.inclui("campo30")))) {
                linhas.linha(siaTitulo, sia);
            }
            if (animalInfoCampos.inclui("campo3")) {
                linhas.linha(resources.getString(R.string.lg), lg);
            }
            // Runs only inside the block, so no row is closed when no identifier field is
            // selected.
            linhas.novaLinha();
        }

        if (animalInfoCampos.inclui("campo13", "campo2")) {
            if (animalInfoCampos.inclui("campo13")) {
                linhas.linha(resources.getString(R.string.numero_nascimento_casa), numeroCasa);
            }
            if (animalInfoCampos.inclui("campo2")) {
                linhas.linha(resources.getString(R.string.chip), chip);
            }
            // House number and chip share one row; either can appear alone.
            linhas.novaLinha();
        }

        // && binds tighter than ||, so this reads (project && campo20) || campo4, the same two
        // tests made inside. The nickname applies only to the listed projects; the name applies to
        // any user with campo4.
        if (user.isProject("apcrf", "contrastes",  "segalab", "ia") && animalInfoCampos.inclui("campo20") || (animalInfoCampos.inclui("campo4"))) {
            if (user.isProject("apcrf", "contrastes", "segalab", "ia") && (animalInfoCampos.inclui("campo20"))) {
                linhas.linha(resources.getString(R.string.nick), nick);
            }
            if (animalInfoCampos.inclui("campo4")) {
                linhas.linha(resources.getString(R.string.nome), nome);
            }
            linhas.novaLinha();
        }


        /* CARACTERISTICAS */

        if (animalInfoCampos.inclui(true, "campo21", "campo22") || animalInfoCampos.inclui(true, "campo23", "campo6")) {
            // Each inner test repeats one half of the outer condition, so species and breed can
            // each appear without the other.
            if (animalInfoCampos.inclui(true, "campo21", "campo22")) {
                linhas.linha(resources.getString(R.string.especie), especie);
            }
            if (animalInfoCampos.inclui(true, "campo23", "campo6")) {
                linhas.linha(resources.getString(R.string.raca), raca);
            }
            linhas.novaLinha();
        }

        // Sex depends only on campo7; the LG status cell is genpro-only.
        if (animalInfoCampos.inclui("campo7") || (user.isProject("genpro") && animalInfoCampos.inclui("campo14", "campo15"))) {
            if (animalInfoCampos.inclui("campo7")) {
                linhas.linha(resources.getString(R.string.sexo), sexoNome);
            }
            if (user.isProject("genpro") && animalInfoCampos.inclui("campo14", "campo15")) {
                linhas.linha(resources.getString(R.string.status_lg_n_a), statusLg);
            }
            linhas.novaLinha();
        }

        // Birth date and age always appear together under campo5; the date is formatted through
        // str().date().
        if (animalInfoCampos.inclui("campo5")) {
            linhas.linha(resources.getString(R.string.data_de_nascimento), dataNascimento.str().date());
            linhas.linha(resources.getString(R.string.idade), getIdade());
            linhas.novaLinha();
        }

        // The else-if chain adds at most one coat row: the first branch whose project and fields
        // match wins, and only the eexpl branch pairs it with the entry date.
        if (user.isProject("apcrf", "contrastes", "segalab") && animalInfoCampos.inclui("campo99")) {
            linhas.linha(resources.getString(R.string.pelagem), pelagemNome);
            linhas.novaLinha();
        } else if (user.isProject("eexpl") && animalInfoCampos.inclui("campo27", "campo99")) {
            linhas.linha(resources.getString(R.string.data_entrada_exploracao), getDataEntradaExploracaoDescricao());
            linhas.linha(resources.getString(R.string.pelagem), pelagemNome);
            linhas.novaLinha();
        } else if (user.isProject("genpro", "ia") && animalInfoCampos.inclui("campo30")) {
            linhas.linha(resources.getString(R.string.pelagem), pelagemNome);
            linhas.novaLinha();
        }

        // eexpl-only rows, each on a line of its own.
        if (user.isProject("eexpl") && animalInfoCampos.inclui("campo48")) {
            linhas.linha(resources.getString(R.string.queda_brincos), quedaBrincos);
            linhas.novaLinha();
        }

        if (user.isProject("eexpl") && animalInfoCampos.inclui("campo49")) {
            linhas.linha(resources.getString(R.string.grupo_atual), grupo);
            linhas.novaLinha();
        }


        /* PAIS */

        if (animalInfoCampos.inclui("campo63", "campo64") ||
            (user.isProject("contrastes", "segalab", "eexpl") &&
             (animalInfoCampos.inclui(true, "campo16", "campo92") || animalInfoCampos.inclui(true, "campo17", "campo93"))) ||
            (user.isProject("contrastes", "segalab", "eexpl", "genpro") && animalInfoCampos.inclui("campo16", "campo17")) ||
            (user.isProject("contrastes", "segalab", "eexpl") && animalInfoCampos.inclui("campo92", "campo93")) ||
            animalInfoCampos.inclui("campo25", "campo26") ||
            (user.isProject("genpro") && (animalInfoCampos.inclui(true, "campo78", "campo95") ||
                                          animalInfoCampos.inclui(true, "campo72", "campo94")))) {
            // The title gets two headings, mother then father, and each row below adds the
            // mother's value first and the father's second, keeping the headings' order.
            linhas.titulo(resources.getString(R.string.mae), resources.getString(R.string.pai));
            // Read right after titulo so it records this section's group.
            grupoPais = linhas.getGrupo();
            if (animalInfoCampos.inclui("campo63", "campo64")) {
                linhas.linha(siaTitulo, maeSia);
                linhas.linha(siaTitulo, paiSia);
                linhas.novaLinha();
            }

            // At most one identification row is added for the parents: LG with house number, else
            // LG alone (genpro also qualifies here), else house number alone; the first matching
            // branch wins.
            if (user.isProject("contrastes", "segalab", "eexpl") && (animalInfoCampos.inclui(true, "campo16", "campo92") || animalInfoCampos.inclui(true, "campo17", "campo93"))) {
                linhas.linha(resources.getString(R.string.lg_n_casa), getMaeLgNumeroCasa());
                linhas.linha(resources.getString(R.string.lg_n_casa), getPaiLgNumeroCasa());
                linhas.novaLinha();

            } else if (user.isProject("contrastes", "segalab", "eexpl", "genpro") && animalInfoCampos.inclui("campo16", "campo17")) {
                linhas.linha(resources.getString(R.string.lg), maeLg);
                linhas.linha(resources.getString(R.string.lg), paiLg);
                linhas.novaLinha();

            } else if (user.isProject("contrastes", "segalab", "eexpl") && animalInfoCampos.inclui("campo92", "campo93")) {
                linhas.linha(resources.getString(R.string.numero_nascimento_casa), maeNumeroCasa);
                linhas.linha(resources.getString(R.string.numero_nascimento_casa), paiNumeroCasa);
                linhas.novaLinha();
            }

            // context.getString resolves the same resource as resources.getString used elsewhere.
            if (animalInfoCampos.inclui("campo25", "campo26")) {
                linhas.linha(context.getString(R.string.nome), maeNome);
                linhas.linha(context.getString(R.string.nome), paiNome);
                linhas.novaLinha();
            }
            // genpro-only LG status pair, the last row of the parents section.
            if (user.isProject("genpro") && (animalInfoCampos.inclui(true, "campo78", "campo95") || animalInfoCampos.inclui(true, "campo72", "campo94"))) {
                linhas.linha(context.getString(R.string.status_lg_n_a), getMaeLgNLgA());
                linhas.linha(context.getString(R.string.status_lg_n_a), getPaiLgNLgA());
            }
        }


        /* PERFOMANCE */

        if ((user.isProject("genpro") && user.isEntidade("ACL") && animalInfoCampos.inclui("campo97")) ||
            (user.isProject("eexpl", "genpro") && animalInfoCampos.inclui("campo28", "campo29")) ||
            (user.isProject("eexpl", "genpro") && animalInfoCampos.inclui("campo12", "campo11")) ||
            (user.isProject("eexpl", "genpro") && animalInfoCampos.inclui("campo70")) ||
            (user.isProject("apcrf") && animalInfoCampos.inclui("campo16", "campo17", "campo18")) ||
            (isFemea() && (animalInfoCampos.inclui("campo10") || (user.isProject("apcrf", "contrastes", "segalab", "eexpl") && animalInfoCampos.inclui("campo24")))) ||
            (isFemea() && user.isProject("eexpl", "genpro") && animalInfoCampos.inclui("campo50")) ||
            (isFemea() && user.isProject("eexpl", "ia") && animalInfoCampos.inclui("campo42", "campo43", "campo44")) ||
            (isFemea() && user.isProject("eexpl") && animalInfoCampos.inclui("campo89", "campo90")) ||
            (isFemea() && user.isProject("eexpl") && animalInfoCampos.inclui("campo59"))) {

            // The title is added only when one of the sub-blocks below will run: the outer
            // condition lists each of their conditions joined by ||, with the female-only ones
            // gated by isFemea(). Example: a female genpro user with only campo50 gets this title
            // followed by the last-calf row.
            linhas.titulo(resources.getString(R.string.performance));

            /*** certificação ACL */

            if (user.isProject("genpro") && user.isEntidade("ACL") && animalInfoCampos.inclui("campo97")) {
                linhas.linha(resources.getString(R.string.certificacao_nivel), certificacaoNivel);
                linhas.novaLinha();
            }

            /*** peso primeiro (ATUAL) */

            if (user.isProject("eexpl", "genpro") && animalInfoCampos.inclui("campo28", "campo29")) {
                // Weight and its date can each be shown alone; both share one row, as in the
                // last-weight block below.
                if (animalInfoCampos.inclui("campo28")) {
                    linhas.linha(resources.getString(R.string.primeiro_peso), getPrimeiroPesoKg());
                }
                if (animalInfoCampos.inclui("campo29")) {
                    linhas.linha(resources.getString(R.string.data), dataPrimeiroPeso.str().date());
                }
                linhas.novaLinha();
            }

            /*** peso ultimo (ATUAL) */

            if (user.isProject("eexpl", "genpro") && animalInfoCampos.inclui("campo12", "campo11")) {
                if (animalInfoCampos.inclui("campo12")) {
                    linhas.linha(resources.getString(R.string.ultimo_peso), getUltimoPesoKg());
                }
                if (animalInfoCampos.inclui("campo11")) {
                    linhas.linha(resources.getString(R.string.data), dataUltimoPeso.str().date());
                }
                linhas.novaLinha();
            }

            /*** pontuação (ATUAL) */

            if (user.isProject("eexpl", "genpro") && animalInfoCampos.inclui("campo70")) {
                // Score, its date and its state form one three-cell row.
                linhas.linha(context.getString(R.string.pontuacao), getPontuacao());
                linhas.linha(context.getString(R.string.data), getPontuacaoData());
                linhas.linha(context.getString(R.string.estado), getPontuacaoEstado());
                linhas.novaLinha();
            }

            /*** pontuação sistema apcrf (ATUAL) */

            if (user.isProject("apcrf") && animalInfoCampos.inclui("campo16", "campo17", "campo18")) {
                // For apcrf, campo16 to campo18 drive this score row; the parents' rows test
                // campo16 and campo17 only for other projects.
                if (animalInfoCampos.inclui("campo16")) {
                    linhas.linha(context.getString(R.string.pontuacao), pontuacaoFinal);
                }
                if (animalInfoCampos.inclui("campo17")) {
                    linhas.linha(context.getString(R.string.data), pontuacaoData);
                }
                if (animalInfoCampos.inclui("campo18")) {
                    linhas.linha(context.getString(R.string.classe), classe);
                }
                linhas.novaLinha();
            }

            /*** ultimo parto (ATUAL) > femeas somente */

            if (isFemea() && (animalInfoCampos.inclui("campo10") || (user.isProject("apcrf", "contrastes", "segalab", "eexpl") && animalInfoCampos.inclui("campo24")))) {
                // Last calving date and days since it come together under campo10; the lactation
                // count joins the same row for the listed projects.
                if (animalInfoCampos.inclui("campo10")) {
                    linhas.linha(resources.getString(R.string.ultimo_parto), dataUltimoParto.str().date());
                    linhas.linha(resources.getString(R.string.numero_dias), getNumeroDiasUltimoParto());
                }
                if (user.isProject("apcrf", "contrastes", "segalab", "eexpl") && animalInfoCampos.inclui("campo24")) {
                    linhas.linha(resources.getString(R.string.n_lact_part), strTotalLactacoes());
                }
                linhas.novaLinha();
            }

            /*** ultimo vitelo (ATUAL) > femeas somente */

            if (isFemea() && user.isProject("eexpl", "genpro") && animalInfoCampos.inclui("campo50")) {
                linhas.linha(resources.getString(R.string.ultima_cria), ultimoVitelo);
                linhas.novaLinha();
            }

            /*** penultima e ultima ia (BUSCADO) > femeas somente */

            if (isFemea() && user.isProject("eexpl", "ia") && animalInfoCampos.inclui("campo42", "campo43", "campo44")) {

                // Only eexpl gets the penultimate IA/CN row; an ia user sees just the last one.
                // getTitulo() yields a string resource id, so that label depends on the record.
                if (user.isProject("eexpl")) {
                    IACN penultimaIACN = getPenultimaIACN();
                    linhas.linha(resources.getString(R.string.penultima_ia_cn), penultimaIACN.getData());
                    linhas.linha(resources.getString(penultimaIACN.getTitulo()), penultimaIACN.getMacho());
                    // A null title leaves the label empty; the adapter turns such titles
                    // INVISIBLE, so the name fills an unlabelled third cell.
                    linhas.linha(null, penultimaIACN.getNome());
                    linhas.novaLinha();
                }

                linhas.linha(resources.getString(R.string.ultima_ia_cn), ultimaIAData.str().date());
                // The same ultimaIATouro value gets one of two labels: semen when the last service
                // was IA, male otherwise.
                if (ultimaIACNisIA()) {
                    linhas.linha(resources.getString(R.string.semen), ultimaIATouro);
                } else {
                    linhas.linha(resources.getString(R.string.macho), ultimaIATouro);
                }
                linhas.linha(null, ultimaIATouroNick);
                linhas.novaLinha();
            }

            /*** ultimo diagnostico de gestacao (BUSCADO) > femeas somente */

            if (isFemea() && user.isProject("eexpl") && animalInfoCampos.inclui("campo89", "campo90")) {
                // Date and result of the last pregnancy diagnosis share one row.
                linhas.linha(resources.getString(R.string.ultimo_dg_data),  ultimoDiagnosticoGestacaoData.str().date());
                linhas.linha(resources.getString(R.string.ultimo_dg_resultado), ultimoDiagnosticoGestacaoResultadoDias);
                linhas.novaLinha();
            }

            /*** retorno estro (BUSCADO) > femeas somente */

            if (isFemea() && user.isProject("eexpl") && animalInfoCampos.inclui("campo59")) {
                // Heat-return window and expected calving date share one row.
                linhas.linha(resources.getString(R.string.retorno_21_42_dias), getDataRetorno2142());
                linhas.linha(resources.getString(R.string.data_prevista_de_parto), getDataPrevistaPartoDescricao());
                linhas.novaLinha();
            }
        }


        /* OBSERVACOES */

        if ((user.isProject("eexpl") && animalInfoCampos.inclui("campo71")) ||
            (user.isProject("genpro") && (animalInfoCampos.inclui("campo74")))) {
            // A titled section with a single untitled cell holding the free-text observations.
            linhas.titulo(resources.getString(R.string.observacoes));
            linhas.linha(null, observacoes);
        }

        // Nothing is stored apart from siaTitulo and grupoPais; each call rebuilds from the
        // current fields and user settings.
        return linhas;
    }
}
